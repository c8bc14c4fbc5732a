/*
 * Keeps the limits for one signal's mean deviation and standard deviation, plus the values a
 * caller sets, which start as NaN.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.data.ISignal;

/**
 * The statistics of one measurement over all recordings of a test: the mean of the deviations from the
 * reference values and their standard deviation, each with the limit it must stay within.
 */
public final class NormTestGlobalDeviation {

    private final ISignal signal;
    private final double acceptableMeanDiff;
    private final double acceptableStdDev;
    private double meanDiff = Double.NaN;
    private double stdDev = Double.NaN;

    public NormTestGlobalDeviation(ISignal signal, double acceptableMeanDiff, double acceptableStdDev) {
        this.signal = signal;
        this.acceptableMeanDiff = acceptableMeanDiff;
        this.acceptableStdDev = acceptableStdDev;
    }

    public ISignal getSignal() {
        return signal;
    }

    public double getAcceptableMeanDiff() {
        return acceptableMeanDiff;
    }

    public double getAcceptableStdDev() {
        return acceptableStdDev;
    }

    public double getMeanDiff() {
        return meanDiff;
    }

    public void setMeanDiff(double meanDiff) {
        this.meanDiff = meanDiff;
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

    /** True when the mean deviation, in either direction, is within its limit (false while it is unknown). */
    public boolean isMeanDiffAcceptable() {
        // A mean of -3 against a limit of 2 fails, since its absolute value 3 exceeds 2; -2 and 2
        // pass, because the limit is inclusive.
        return Math.abs(meanDiff) <= acceptableMeanDiff;
    }

    /** True when the standard deviation is within its limit (false while it is unknown). */
    public boolean isStdDevAcceptable() {
        // No absolute value is taken, so only the upper limit applies; a value equal to the limit
        // passes.
        return stdDev <= acceptableStdDev;
    }
}
