/*
 * Names the altitude display units and converts metres to feet.
 */
package ch.schiller.ecg.pdms.model;

/** Display units of an altitude. Altitudes are stored in metres. */
public enum EAltitude {
    Meter, Feet;

    /**
     * One foot is 0.3048 m, so 100 m gives about 328.08 ft.
     */
    private static final double FEET_PER_METER = 1 / 0.3048;

    public static float meterToFeet(float meter) {
        return (float) (meter * FEET_PER_METER);
    }
}
