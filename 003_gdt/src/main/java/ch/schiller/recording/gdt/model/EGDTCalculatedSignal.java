/*
 * Links each calculated signal to the signal ID and unit string used on the GDT side and to the
 * matching ECalculatedSignal, so a value can be looked up in either direction. Both lookups scan
 * the constants in declaration order, return the first match, and throw NoSuchElementException
 * when none matches.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.ecg.data.ECalculatedSignal;

import java.util.NoSuchElementException;

public enum EGDTCalculatedSignal {
    /**
     * Durations are in ms and axes in deg. RR maps to ETM_RR rather than a same-named signal, so
     * names on the two sides need not agree.
     */
    RR("RR", "ms", ECalculatedSignal.ETM_RR),
    P("P", "ms", ECalculatedSignal.P_DUR),
    PQ("PQ", "ms", ECalculatedSignal.PQ),
    QRS("QRS", "ms",ECalculatedSignal.QRS),
    QT("QT", "ms", ECalculatedSignal.QT),
    QTC("QTC", "ms", ECalculatedSignal.QTC),
    AXIS_P("AXIS_P", "deg", ECalculatedSignal.AXIS_P),
    AXIS_QRS("AXIS_QRS", "deg", ECalculatedSignal.AXIS_QRS),
    AXIS_T("AXIS_T", "deg", ECalculatedSignal.AXIS_T);

    private final String gdtSignalID;
    private final String gdtSignalUnit;
    private final ECalculatedSignal correspondingSignal;

    EGDTCalculatedSignal(String gdtSignalID, String gdtSignalUnit, ECalculatedSignal correspondingSignal) {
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

    public ECalculatedSignal getCorrespondingSignal() {
        return correspondingSignal;
    }

    /**
     * A compareTo result of 0 means an exact, case-sensitive match, e.g. "QTC" finds QTC but "QTc"
     * throws with the requested ID as message; a null argument makes compareTo throw
     * NullPointerException.
     */
    public static EGDTCalculatedSignal getSignalByGDTSignalID(String gdtSignalID) {
        for (EGDTCalculatedSignal value : EGDTCalculatedSignal.values()) {
            if (value.getGdtSignalID().compareTo(gdtSignalID) == 0) {
                return value;
            }
        }
        throw new NoSuchElementException(gdtSignalID);
    }

    /**
     * Identity comparison is enough for enum constants; any ECalculatedSignal without a row here
     * throws, with the message taken from its getName.
     */
    public static EGDTCalculatedSignal getSignalBySignalID(ECalculatedSignal signalID) {
        for (EGDTCalculatedSignal value : EGDTCalculatedSignal.values()) {
            if (value.getCorrespondingSignal() == signalID) {
                return value;
            }
        }
        throw new NoSuchElementException(signalID.getName());
    }
}
