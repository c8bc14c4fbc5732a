/*
 * Pairs each single-digit GDT ethnicity code with an EEthnicity, falling back to Undefined when a
 * code is not listed.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.ecg.pdms.model.EEthnicity;

public enum EGDTEthnicity {
    Undefined("0", EEthnicity.Undefined),
    Caucasian("1", EEthnicity.Caucasian),
    Black("2", EEthnicity.Black_African_American),
    Oriental("3", EEthnicity.Oriental),
    Hispanic("4", EEthnicity.Hispanic),
    Asian("5", EEthnicity.Asian);


    private final String id;
    private final EEthnicity ethnicity;

    EGDTEthnicity(String id, EEthnicity ethnicity) {
        this.id = id;
        this.ethnicity = ethnicity;
    }

    public String getId() {
        return id;
    }

    public EEthnicity getEthnicity() {
        return ethnicity;
    }

    /**
     * Never throws: an unlisted, empty or null code, e.g. "7", yields Undefined, which callers
     * cannot tell apart from an explicit "0".
     */
    public static EGDTEthnicity fromId(String id) {
        for (EGDTEthnicity ethnicity : EGDTEthnicity.values()) {
            if (ethnicity.getId().equals(id)) {
                return ethnicity;
            }
        }
        return EGDTEthnicity.Undefined;
    }
}
