/*
 * Pairs a reference value and tolerance for one signal with a measured value, and checks the
 * measured value against the tolerance.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.data.ISignal;

/**
 * One measurement of a norm test: the reference value with its accepted deviance (from the reference
 * data) and the value the ECG measurement found (0 until it is set: an absent wave measures 0).
 */
public final class NormTestMeasurement {

    private final ISignal signal;
    private final double normValue;
    private final double normDeviance;
    private double etmValue;

    public NormTestMeasurement(ISignal signal, double normValue, double normDeviance) {
        this.signal = signal;
        this.normValue = normValue;
        this.normDeviance = normDeviance;
    }

    public NormTestMeasurement(NormTestMeasurement copy) {
        this(copy.signal, copy.normValue, copy.normDeviance);
        // The measured value is copied too, so a copy keeps any value already set.
        this.etmValue = copy.etmValue;
    }

    public ISignal getSignal() {
        return signal;
    }

    public double getNormValue() {
        return normValue;
    }

    public double getNormDeviance() {
        return normDeviance;
    }

    public double getEtmValue() {
        return etmValue;
    }

    public void setEtmValue(double etmValue) {
        this.etmValue = etmValue;
    }

    /** The measured value less the reference value, with its sign. */
    public double getEtmDeviance() {
        // For example, a reference of 400 and a measured 396 give -4.
        return etmValue - normValue;
    }

    /** True when the measured value lies within the reference value ± its accepted deviance. */
    public boolean isResultValid() {
        // With a reference of 400 and a deviance of 5, measured values from 395 to 405 pass,
        // bounds included. Before setEtmValue, the value 0 passes only if the reference lies
        // within the deviance of 0.
        return Math.abs(getEtmDeviance()) <= normDeviance;
    }
}
