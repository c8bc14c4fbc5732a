/*
 * Lists the choosable sweep speeds of the wave displays in millimetres per second. The constants
 * run from slowest to fastest, so ordinal order is speed order.
 */
package ch.schiller.ui.settings;

/** The paper speeds of the wave displays. */
public enum EWaveWidgetSpeed {
    _6_25_mm_per_s(6.25),
    _12_5_mm_per_s(12.5),
    _25_mm_per_s(25),
    _50_mm_per_s(50),
    _100_mm_per_s(100),
    _200_mm_per_s(200);

    private final double speed;

    EWaveWidgetSpeed(double speed) {
        this.speed = speed;
    }

    /** The speed in millimetres per second. */
    public double getSpeed() {
        return speed;
    }
}
