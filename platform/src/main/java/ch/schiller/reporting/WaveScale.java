/*
 * Combines a paper speed and an amplitude scale and converts time spans and signal values into
 * millimetres on paper, and lengths back into time.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.data.sample.meta.Resolution;

import java.util.Locale;
import java.util.Objects;

/** The scale a wave is drawn with: paper speed along x and amplitude along y. */
public final class WaveScale {

    private final EWaveSpeed speed;
    private final IAmplitudeScale amplitude;

    public WaveScale(EWaveSpeed speed, IAmplitudeScale amplitude) {
        this.speed = Objects.requireNonNull(speed);
        this.amplitude = Objects.requireNonNull(amplitude);
    }

    public EWaveSpeed getSpeed() {
        return speed;
    }

    public float getMillimeterPerSecond() {
        return speed.getMillimeterPerSecond();
    }

    /** Millimetres per unit of the signal (mV or Ohm). */
    public float getYScale() {
        return amplitude.getMillimeterPerUnit();
    }

    /** The length on paper of a time span. */
    public float toMillimeters(long millis) {
        // For example 400 ms at 25 mm/s gives 400 * 25 / 1000 = 10 mm.
        return millis * speed.getMillimeterPerSecond() / 1000f;
    }

    /** The time span that fits into a length on paper. */
    public long toMillis(float millimeters) {
        // The inverse of the time conversion, rounded to the nearest millisecond: 10 mm at 25 mm/s
        // gives 400 ms.
        return Math.round(millimeters * 1000d / speed.getMillimeterPerSecond());
    }

    /** The height on paper of a signal value given in the resolution. */
    public float toMillimeters(double value, Resolution resolution) {
        // The value is first converted into the unit of the amplitude scale, then multiplied by
        // millimetres per unit, so a value worth 1 mV at 10 mm/mV is 10 mm high.
        return (float) resolution.convertDoubleToResolution(value, amplitude.getUnit()) * amplitude.getMillimeterPerUnit();
    }

    /** The scale as printed, for example "25 mm/s, 10 mm/mV". */
    public String toDisplayString(Locale locale) {
        return speed.toDisplayString(locale) + ", " + amplitude.toDisplayString(locale);
    }
}
