/*
 * Static conversions from sample indices, times and values to pixel positions, shared by the
 * curve, marker and line layers. Each one returns 0 instead of dividing when the frequency is
 * missing or not positive.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;

/** The sample-to-pixel arithmetic shared by the wave widget. */
public final class CurveMath {

    private CurveMath() {
    }

    /** Samples per second, or 0 without a frequency. */
    public static double hertz(SamplingFrequency frequency) {
        return frequency == null ? 0d : frequency.getHertz();
    }

    /** The factor turning a raw value at the given resolution into units of the target exponent. */
    public static double factor(Resolution resolution, EResolution target) {
        // Without a resolution, raw values are taken to be in the target units already.
        if (resolution == null) {
            return 1d;
        }
        // Converting the value 1 yields the scale factor, which callers multiply into every raw
        // sample.
        return resolution.convertDoubleToResolution(1d, Resolution.create(1, target));
    }

    /** The whole data's duration in milliseconds, or 0. */
    public static int durationInMs(ISampleList2D samples) {
        if (samples == null || samples.getSampleCount() == 0) {
            return 0;
        }
        double hz = hertz(samples.getMetaData().getSamplingFrequency());
        // Rounded to whole milliseconds; e.g. 5000 samples at 500 Hz give 10000 ms.
        return hz <= 0 ? 0 : (int) Math.round(samples.getSampleCount() * 1000d / hz);
    }

    /** The time in milliseconds of a sample index. */
    public static double timeOfSample(double sampleIndex, double hertz) {
        return hertz <= 0 ? 0d : sampleIndex * 1000d / hertz;
    }

    /** The x of a time on a curve whose left end (at curveStart) shows startTime. */
    public static double xForTime(double timeInMs, int startTime, double curveStart, double pixelPerSecond) {
        // E.g. time 1500, startTime 1000, curveStart 20 and 25 px/s give 20 + 500 * 25 / 1000 =
        // 32.5.
        return curveStart + (timeInMs - startTime) * pixelPerSecond / 1000d;
    }

    /** The y of a value (in the scale's units) above a base line. */
    public static double yForValue(double value, int baseLine, double pixelPerY) {
        return baseLine - value * pixelPerY;
    }
}
