/*
 * Stand-in for the native spirometry library (SPDI), the part that both the examination and the
 * calibration share: it takes the flow, integrates it into volume and splits it into breaths.
 */
package ch.schiller.ecg.dataprocessor.spdi.impl;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spdi.ISPDILibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the flow in ml/s (expiration positive) and its running sum, the expired volume in ml from
 * the first sample. The lung volume is the negative of it. The volume of the outputs is zero at
 * the start offset: for the expired volume at its lowest point (up to {@link #expiredVolumeSearchEnd()}),
 * for the lung volume at its lowest point. Breaths are the runs of flow beyond
 * {@value #FLOW_THRESHOLD} ml/s in one direction, joined while the flow does not turn.
 */
public abstract class SPDINative implements ISPDILibrary {

    static final int FLOW_THRESHOLD = 50;
    private static final String VERSION = "Spirometry stand-in 1.0";
    private static final double KELVIN = 273.15;

    private int maxTestSeconds = 60;
    private Integer temperature;
    private Integer humidity;
    private Integer pressure;
    private Integer altitude;
    private SamplingFrequency samplingFrequency;
    private int[] flow = new int[0];
    private byte[] states = new byte[0];
    private double[] expired = new double[0];
    private int count;

    public static String getVersionStringStatic() {
        return VERSION;
    }

    @Override
    public void setMaxTestLength(int seconds) {
        maxTestSeconds = seconds;
    }

    @Override
    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    @Override
    public void setRelativePressure(int pressure) {
        this.pressure = pressure;
    }

    @Override
    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    @Override
    public void init() {
        reset();
    }

    @Override
    public void reset() {
        samplingFrequency = null;
        count = 0;
    }

    @Override
    public boolean appendFlowData(ISampleList2D flowData) {
        int column = flowData.getMetaData().getSignalIdx(EECGSignal.SPIRO_FLOW);
        if (column < 0 || (samplingFrequency != null && !samplingFrequency.equals(flowData.getMetaData().getSamplingFrequency()))) {
            return false;
        }
        for (int idx = 0; idx < flowData.getSampleCount(); idx++) {
            if (!flowData.isSampleValid(idx, column)) {
                return false;
            }
        }
        samplingFrequency = flowData.getMetaData().getSamplingFrequency();
        Resolution resolution = flowData.getMetaData().getResolution();
        int length = (int) Math.min(flowData.getSampleCount(), maxTestSeconds * (long) samplingFrequency.getHertz() - count);
        if (count + length > flow.length) {
            int capacity = Math.max(count + length, flow.length * 2);
            flow = Arrays.copyOf(flow, capacity);
            states = Arrays.copyOf(states, capacity);
            expired = Arrays.copyOf(expired, capacity);
        }
        for (int idx = 0; idx < length; idx++, count++) {
            flow[count] = resolution.convertIntToResolution(flowData.getValue(idx, column), Resolution.ONE_MILLI);
            states[count] = flowData.getState(idx, column);
            expired[count] = count == 0 ? 0 : expired[count - 1] + flow[count] / hz();
        }
        return true;
    }

    @Override
    public IImmutableSampleList2D getInputData() {
        return sampleList(Collections.singletonList(EECGSignal.SPIRO_FLOW), 0, count, false);
    }

    @Override
    public int getVolumeStartOffset(boolean inverted) {
        int best = 0;
        int end = inverted ? Math.min(expiredVolumeSearchEnd(), count - 1) : count - 1;
        for (int idx = 1; idx <= end; idx++) {
            if (inverted ? expired[idx] < expired[best] : expired[idx] > expired[best]) {
                best = idx;
            }
        }
        return best;
    }

    @Override
    public IImmutableSampleList2D getOutputData(boolean inverted) {
        return getOutputData(inverted, 0, count);
    }

    @Override
    public IImmutableSampleList2D getOutputData(boolean inverted, int offset, int length) {
        return sampleList(Arrays.asList(EECGSignal.SPIRO_FLOW, EECGSignal.SPIRO_VOLUME), offset, length, inverted);
    }

    /** The last sample up to which the expired volume's start is searched (default: all). */
    protected int expiredVolumeSearchEnd() {
        return count - 1;
    }

    /** Flow (and volume, if a second signal is asked for) of the samples as ml/s and ml. */
    protected IImmutableSampleList2D sampleList(List<EECGSignal> signals, int offset, int length, boolean inverted) {
        if (offset < 0 || length < 0 || offset + length > count) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " of " + count);
        }
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF,
                Resolution.ONE_MILLI, samplingFrequency != null ? samplingFrequency : SamplingFrequency.of(100), signals);
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta, length);
        double zero = count == 0 ? 0 : expired[getVolumeStartOffset(inverted)];
        for (int idx = 0; idx < length; idx++) {
            samples.set(idx, 0, flow[offset + idx], states[offset + idx]);
            if (signals.size() > 1) {
                double volume = expired[offset + idx] - zero;
                samples.set(idx, 1, (int) Math.round(inverted ? volume : -volume), states[offset + idx]);
            }
        }
        return samples.cloneReadOnly();
    }

    protected final int count() {
        return count;
    }

    protected final double hz() {
        return samplingFrequency != null ? samplingFrequency.getHertz() : 100;
    }

    /** Flow in ml/s. */
    protected final int flow(int idx) {
        return flow[idx];
    }

    /** Volume expired since the first sample, in ml. */
    protected final double expired(int idx) {
        return expired[idx];
    }

    /** The breaths: runs of flow in one direction, each with at least the given volume in ml. */
    protected final List<Phase> phases(double minVolume) {
        List<Phase> phases = new ArrayList<>();
        int sign = 0;
        int start = 0;
        int last = 0;
        for (int idx = 0; idx <= count; idx++) {
            int current = idx == count ? -sign : flow[idx] > FLOW_THRESHOLD ? 1 : flow[idx] < -FLOW_THRESHOLD ? -1 : 0;
            if (current != 0 && current != sign) {
                if (sign != 0) {
                    // a breath is complete once the flow turned or came to rest after it
                    Phase phase = new Phase(sign > 0, start, last + 1, idx < count || last < count - 1);
                    if (Math.abs(phase.volume()) >= minVolume) {
                        phases.add(phase);
                    }
                }
                sign = current;
                start = idx;
            }
            if (current != 0 && current == sign) {
                last = idx;
            }
        }
        return phases;
    }

    /** The BTPS factor of ambient air (or of air at the given temperature, saturated, if not null). */
    protected final double btpsFactor(Double saturatedAt) {
        double celsius = saturatedAt != null ? saturatedAt : temperature != null ? temperature / 10.0 : 20;
        double relative = saturatedAt != null ? 1 : humidity != null ? humidity / 1000.0 : 0.5;
        double hpa = ambientPressure();
        double water = 6.112 * Math.exp(17.62 * celsius / (243.12 + celsius));
        return (KELVIN + 37) / (KELVIN + celsius) * (hpa - relative * water) / (hpa - 62.7);
    }

    /** The pressure of the ambient air in hPa. */
    protected final double ambientPressure() {
        return pressure != null ? pressure : 1013.25 * Math.pow(1 - 2.25577e-5 * (altitude != null ? altitude * 10 : 0), 5.25588);
    }

    /** One breath: samples [start, end) of one flow direction. */
    protected final class Phase {
        final boolean expiration;
        final int start;
        final int end;
        final boolean complete;

        Phase(boolean expiration, int start, int end, boolean complete) {
            this.expiration = expiration;
            this.start = start;
            this.end = end;
            this.complete = complete;
        }

        /** Volume moved, in ml: positive for an expiration, negative for an inspiration. */
        double volume() {
            return expired[end - 1] - (start > 0 ? expired[start - 1] : 0);
        }

        double seconds() {
            return (end - start) / hz();
        }
    }
}
