/*
 * Pairs each GDT gender code with an EGender and resolves in both directions, falling back to
 * Undefined whenever no constant matches.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.ecg.pdms.model.EGender;

public enum EGDTGender {
    Male("1", EGender.Male),
    Female("2", EGender.Female),
    Undefined("0", EGender.Undefined);

    private final String id;
    private final EGender gender;

    EGDTGender(String id, EGender gender) {
        this.id = id;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public EGender getGender() {
        return gender;
    }

    /**
     * An unlisted or null code, e.g. "3", gives Undefined, the same result as "0".
     */
    public static EGDTGender fromId(String id) {
        for (EGDTGender gender : EGDTGender.values()) {
            if (gender.getId().equals(id)) {
                return gender;
            }
        }
        return EGDTGender.Undefined;
    }

    /**
     * An EGender without a row here, or null, reaches the Undefined fallback rather than an
     * exception.
     */
    public static EGDTGender fromGender(EGender gender) {
        for (EGDTGender gdtGender : EGDTGender.values()) {
            if (gdtGender.getGender() == gender) {
                return gdtGender;
            }
        }
        return EGDTGender.Undefined;
    }
}
