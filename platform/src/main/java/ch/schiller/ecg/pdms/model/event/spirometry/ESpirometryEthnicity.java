/*
 * Maps the general patient ethnicity onto the groups the spirometry reference values distinguish,
 * through fromEthnicity.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.ecg.pdms.model.EEthnicity;

/** The ethnic groups the spirometry reference values (GLI 2012) tell apart. */
public enum ESpirometryEthnicity {
    Undefined, Caucasian, AfricanAmerican, NorthEastAsian, SouthEastAsian, Other;

    /** The group of an ethnicity: Asian and Oriental are the north-east and south-east Asian groups. */
    public static ESpirometryEthnicity fromEthnicity(EEthnicity ethnicity) {
        // A null ethnicity and every value without its own case below give Undefined.
        if (ethnicity == null) {
            return Undefined;
        }
        switch (ethnicity) {
            case Caucasian:
                return Caucasian;
            case Black_African_American:
                return AfricanAmerican;
            case Asian:
                return NorthEastAsian;
            case Oriental:
                return SouthEastAsian;
            // Hispanic has no group of its own here and falls into Other.
            case Hispanic:
                return Other;
            default:
                return Undefined;
        }
    }
}
