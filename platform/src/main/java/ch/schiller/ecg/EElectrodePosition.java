/*
 * Maps each electrode place to its IEC and AHA label.
 */
package ch.schiller.ecg;

/** The places where ECG electrodes are put, with their labels in each coding schema. */
public enum EElectrodePosition {
    RIGHT_ARM("R", "RA"),
    LEFT_ARM("L", "LA"),
    LEFT_LEG("F", "LL"),
    RIGHT_LEG("N", "RL"),
    C1("C1", "V1"),
    C2("C2", "V2"),
    C3("C3", "V3"),
    C4("C4", "V4"),
    C5("C5", "V5"),
    C6("C6", "V6"),
    C4R("C4r", "V4R");

    private final String iecLabel;
    private final String ahaLabel;

    EElectrodePosition(String iecLabel, String ahaLabel) {
        this.iecLabel = iecLabel;
        this.ahaLabel = ahaLabel;
    }

    /**
     * Only AHA selects the AHA label; IEC and null both give the IEC one, so LEFT_LEG gives F
     * unless AHA is asked for, and LL then.
     */
    public String getLabel(EElectrodeCodingSchema schema) {
        return schema == EElectrodeCodingSchema.AHA ? ahaLabel : iecLabel;
    }
}
