/*
 * Wraps a validated hertz value and converts between sample counts and times by multiplying or
 * dividing by it. Each result is rounded with Math.round, which rounds halves up. A new object is
 * made on every call to of, so equality is by value through Double.compare, not by identity.
 */
package ch.schiller.ecg.data.sample.meta;

import java.io.Serializable;
import java.time.Duration;

/** Samples per second of a signal. Immutable; equal frequencies are equal. */
public final class SamplingFrequency implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final SamplingFrequency _0_1HZ = of(0.1);
    public static final SamplingFrequency _2HZ = of(2);

    private final double hertz;

    private SamplingFrequency(double hertz) {
        this.hertz = hertz;
    }

    public static SamplingFrequency of(double hertz) {
        // The negated comparison also rejects NaN, because NaN > 0 is false. Zero, negative and
        // infinite values throw too.
        if (!(hertz > 0) || Double.isInfinite(hertz)) {
            throw new IllegalArgumentException("Sampling frequency must be positive: " + hertz);
        }
        return new SamplingFrequency(hertz);
    }

    public double getHertz() {
        return hertz;
    }

    /** The number of samples in the time, rounded to the nearest sample; 500 Hz and 1200 ms give 600. */
    public long getSamplesForMilliseconds(long milliseconds) {
        return Math.round(milliseconds * hertz / 1000.0);
    }

    public long getSamplesForDuration(Duration duration) {
        // Duration.toNanos throws ArithmeticException for durations too long to fit in a long of
        // nanoseconds.
        return Math.round(duration.toNanos() * hertz / 1e9);
    }

    /** The time that the samples cover, rounded to the nearest millisecond; 500 Hz and 5000 samples give 10000. */
    public long getMillisecondsForSamples(long samples) {
        return Math.round(samples * 1000.0 / hertz);
    }

    public Duration getDurationForSamples(long samples) {
        // Rounded to whole nanoseconds. For example, 3 samples at 7 Hz give 428571429 ns.
        return Duration.ofNanos(Math.round(samples * 1e9 / hertz));
    }

    /** The time between two samples. */
    public Duration getSampleDuration() {
        // For example, 500 Hz gives 2 ms, and 0.1 Hz gives 10 s.
        return getDurationForSamples(1);
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare keeps equals consistent with the Double-based hashCode.
        return o instanceof SamplingFrequency && Double.compare(hertz, ((SamplingFrequency) o).hertz) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(hertz);
    }

    @Override
    public String toString() {
        return hertz + " Hz";
    }
}
