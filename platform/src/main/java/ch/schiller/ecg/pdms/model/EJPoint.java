/*
 * Maps each ST measuring point, given as milliseconds after the J point, to the two lead
 * measurement keys that hold the ST amplitude and the slope there. getType turns a stored
 * millisecond value back into its constant, and callers then read the two keys from that constant
 * to fetch the measured values.
 */
package ch.schiller.ecg.pdms.model;

import ch.schiller.ecg.ELeadMeasurement;

/**
 * The point after the J point at which the ST level of an exercise ECG is measured. The value is its distance from
 * the J point in milliseconds; the amplitude and slope measurements are the lead measurements taken there.
 */
public enum EJPoint {
    /**
     * InvalidJPoint reuses J0's keys, so code that reads measurements for an unknown point still
     * gets the J-point amplitude and ST slope keys rather than null.
     */
    InvalidJPoint(-1, ELeadMeasurement.J_AMPL, ELeadMeasurement.ST_SLP),
    J0(0, ELeadMeasurement.J_AMPL, ELeadMeasurement.ST_SLP),
    J10(10, ELeadMeasurement.J10_AMPL, ELeadMeasurement.J10_SLP),
    J20(20, ELeadMeasurement.J20_AMPL, ELeadMeasurement.J20_SLP),
    J30(30, ELeadMeasurement.J30_AMPL, ELeadMeasurement.J30_SLP),
    J40(40, ELeadMeasurement.J40_AMPL, ELeadMeasurement.J40_SLP),
    J50(50, ELeadMeasurement.J50_AMPL, ELeadMeasurement.J50_SLP),
    J60(60, ELeadMeasurement.J60_AMPL, ELeadMeasurement.J60_SLP),
    J70(70, ELeadMeasurement.J70_AMPL, ELeadMeasurement.J70_SLP),
    J80(80, ELeadMeasurement.J80_AMPL, ELeadMeasurement.J80_SLP),
    J90(90, ELeadMeasurement.J90_AMPL, ELeadMeasurement.J90_SLP),
    J100(100, ELeadMeasurement.J100_AMPL, ELeadMeasurement.J100_SLP);

    private final int value;
    private final ELeadMeasurement amplitudeMeasurement;
    private final ELeadMeasurement slopeMeasurement;

    EJPoint(int value, ELeadMeasurement amplitudeMeasurement, ELeadMeasurement slopeMeasurement) {
        this.value = value;
        this.amplitudeMeasurement = amplitudeMeasurement;
        this.slopeMeasurement = slopeMeasurement;
    }

    /** Milliseconds after the J point; -1 for InvalidJPoint. */
    public int getValue() {
        return value;
    }

    /** The ST amplitude measured at this point. */
    public ELeadMeasurement getAmplitudeMeasurement() {
        return amplitudeMeasurement;
    }

    /** The ST slope measured at this point. */
    public ELeadMeasurement getSlopeMeasurement() {
        return slopeMeasurement;
    }

    /** The point with the given distance in milliseconds, or InvalidJPoint if there is none. */
    public static EJPoint getType(int value) {
        // Scans in declaration order and skips InvalidJPoint, so only real points can match:
        // getType(20) gives J20, while getType(35) and getType(-1) both fall through to
        // InvalidJPoint.
        for (EJPoint point : values()) {
            if (point != InvalidJPoint && point.value == value) {
                return point;
            }
        }
        return InvalidJPoint;
    }
}
