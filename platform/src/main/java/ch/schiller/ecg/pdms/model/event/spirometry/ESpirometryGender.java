/*
 * Maps the general patient gender onto the two genders the spirometry reference values know.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.ecg.pdms.model.EGender;

/** The gender as the spirometry reference values know it. */
public enum ESpirometryGender {
    Undefined, Male, Female;

    public static ESpirometryGender fromGender(EGender gender) {
        // Null and every gender other than Male and Female give Undefined.
        if (gender == null) {
            return Undefined;
        }
        switch (gender) {
            case Male:
                return Male;
            case Female:
                return Female;
            default:
                return Undefined;
        }
    }
}
