/*
 * Links the HR, NIBP_SYS and NIBP_DIA signals to their GDT signal IDs and units and back to
 * ENumericSignal. Like EGDTCalculatedSignal, both lookups scan the constants and throw
 * NoSuchElementException when nothing matches, whereas the gender, ethnicity and recording-type
 * lookups fall back to a default.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.ecg.data.ENumericSignal;

import java.util.NoSuchElementException;

public enum EGDTNumericSignal {
    HR("HR", "bpm", ENumericSignal.HR),
    /**
     * Both pressure rows share the unit mmHg, so only the ID, BP_S or BP_D, tells which value a
     * reading is.
     */
    BP_S("BP_S", "mmHg", ENumericSignal.NIBP_SYS),
    BP_D("BP_D", "mmHg", ENumericSignal.NIBP_DIA);

    private final String gdtSignalID;
    private final String gdtSignalUnit;
    private final ENumericSignal correspondingSignal;

    EGDTNumericSignal(String gdtSignalID, String gdtSignalUnit, ENumericSignal correspondingSignal) {
        this.gdtSignalID = gdtSignalID;
        this.gdtSignalUnit = gdtSignalUnit;
        this.correspondingSignal = correspondingSignal;
    }

    public String getGdtSignalID() {
        return gdtSignalID;
    }

    public String getGdtSignalUnit() {
        return gdtSignalUnit;
    }

    public ENumericSignal getCorrespondingSignal() {
        return correspondingSignal;
    }

    /**
     * Case-sensitive exact match: "HR" resolves, "hr" throws with the requested ID as message.
     */
    public static EGDTNumericSignal getSignalByGDTSignalID(String gdtSignalID) {
        for (EGDTNumericSignal value : EGDTNumericSignal.values()) {
            if (value.getGdtSignalID().compareTo(gdtSignalID) == 0) {
                return value;
            }
        }
        throw new NoSuchElementException(gdtSignalID);
    }

    /**
     * Any ENumericSignal other than the three mapped ones throws, with the message taken from its
     * getName.
     */
    public static EGDTNumericSignal getSignalBySignalID(ENumericSignal signalID) {
        for (EGDTNumericSignal value : EGDTNumericSignal.values()) {
            if (value.getCorrespondingSignal() == signalID) {
                return value;
            }
        }
        throw new NoSuchElementException(signalID.getName());
    }
}
