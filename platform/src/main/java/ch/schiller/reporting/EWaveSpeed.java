/*
 * Horizontal paper speeds of waves in millimetres per second; at SPEED_25MMS ten seconds of signal
 * take 250 mm, and at SPEED_50MMS they take 500 mm.
 */
package ch.schiller.reporting;

import java.text.NumberFormat;
import java.util.Locale;

/** Paper speed of a wave in millimetres per second. */
public enum EWaveSpeed {
    SPEED_6p25MMS(6.25f),
    SPEED_12p5MMS(12.5f),
    SPEED_25MMS(25f),
    SPEED_50MMS(50f),
    SPEED_200MMS(200f);

    private final float millimeterPerSecond;

    EWaveSpeed(float millimeterPerSecond) {
        this.millimeterPerSecond = millimeterPerSecond;
    }

    public float getMillimeterPerSecond() {
        return millimeterPerSecond;
    }

    /** The speed as printed, for example "25 mm/s". */
    public String toDisplayString(Locale locale) {
        // The number is formatted for the locale, so SPEED_6p25MMS prints "6.25 mm/s" in English.
        return NumberFormat.getNumberInstance(locale).format(millimeterPerSecond) + " mm/s";
    }
}
