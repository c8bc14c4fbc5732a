/*
 * Stand-in for the native spirometry library's syringe calibration (SPDI calibration): plain
 * counting and averaging of the strokes of the flow it is fed.
 */
package ch.schiller.ecg.dataprocessor.spdi.impl;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spdi.ISPDICalibration;

import java.util.List;

/**
 * A pump is an inspiration followed by an expiration, each of at least half the syringe volume.
 * Over the complete pumps: the mean inspired and expired volumes, their relation to the syringe
 * volume, the gain corrections that would bring them to it, the mean absolute flow of the strokes
 * and the BTPS factors (inspiration: ambient air; expiration: air saturated at 33 °C). The
 * calibration succeeds with at least {@value #MIN_PUMPS} pumps whose mean volumes lie within
 * {@value #ACCEPTED_DEVIATION} thousandths of the syringe volume.
 */
public final class SPDICalibration extends SPDINative implements ISPDICalibration {

    static final int MIN_PUMPS = 3;
    static final int ACCEPTED_DEVIATION = 30;
    private static final double EXPIRED_AIR_CELSIUS = 33;

    private int referenceVolume = 3000;
    private int pumps;
    private int averageAbsoluteFlow;
    private int inspirationVolume;
    private int expirationVolume;

    @Override
    public void setReferenceVolume(int volume) {
        referenceVolume = volume;
    }

    @Override
    public void reset() {
        super.reset();
        evaluate();
    }

    @Override
    public boolean appendFlowData(ISampleList2D flowData) {
        boolean taken = super.appendFlowData(flowData);
        if (taken) {
            evaluate();
        }
        return taken;
    }

    @Override
    public void processData(boolean finalData) {
        evaluate();
    }

    private void evaluate() {
        List<Phase> phases = phases(referenceVolume / 2.0);
        double inspired = 0;
        double expired = 0;
        double flowSum = 0;
        int flowSamples = 0;
        pumps = 0;
        for (int idx = 0; idx + 1 < phases.size(); idx++) {
            Phase in = phases.get(idx);
            Phase out = phases.get(idx + 1);
            if (!in.expiration && out.expiration && out.complete) {
                pumps++;
                inspired -= in.volume();
                expired += out.volume();
                for (Phase phase : new Phase[] {in, out}) {
                    for (int sample = phase.start; sample < phase.end; sample++) {
                        flowSum += Math.abs(flow(sample));
                        flowSamples++;
                    }
                }
                idx++;
            }
        }
        inspirationVolume = pumps == 0 ? 0 : (int) Math.round(inspired / pumps);
        expirationVolume = pumps == 0 ? 0 : (int) Math.round(expired / pumps);
        averageAbsoluteFlow = flowSamples == 0 ? 0 : (int) Math.round(flowSum / flowSamples);
    }

    @Override
    public int getBreathCount() {
        return pumps;
    }

    @Override
    public boolean isSuccess() {
        return pumps >= MIN_PUMPS && Math.abs(getRelInspirationVolume() - 1000) <= ACCEPTED_DEVIATION
                && Math.abs(getRelExpirationVolume() - 1000) <= ACCEPTED_DEVIATION;
    }

    @Override
    public int getAverageAbsoluteFlow() {
        return averageAbsoluteFlow;
    }

    @Override
    public int getAbsInspirationVolume() {
        return inspirationVolume;
    }

    @Override
    public int getAbsExpirationVolume() {
        return expirationVolume;
    }

    @Override
    public int getRelInspirationVolume() {
        return thousandths(inspirationVolume, referenceVolume);
    }

    @Override
    public int getRelExpirationVolume() {
        return thousandths(expirationVolume, referenceVolume);
    }

    @Override
    public int getInspirationGainCorrection() {
        return thousandths(referenceVolume, inspirationVolume);
    }

    @Override
    public int getExpirationGainCorrection() {
        return thousandths(referenceVolume, expirationVolume);
    }

    @Override
    public int getInspirationBTPSGainFactor() {
        return (int) Math.round(btpsFactor(null) * 1000);
    }

    @Override
    public int getExpirationBTPSGainFactor() {
        return (int) Math.round(btpsFactor(EXPIRED_AIR_CELSIUS) * 1000);
    }

    private static int thousandths(double value, double reference) {
        return reference <= 0 ? 0 : (int) Math.round(1000 * value / reference);
    }
}
