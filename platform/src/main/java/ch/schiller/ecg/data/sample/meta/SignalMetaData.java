/*
 * Pairs one signal with the SignalMetaData2D of its list. Every shared property is read from that
 * parent on each call, so a column's bandwidth, filter, resolution and frequency are always those
 * of its list. SignalMetaData2D.getSignalMetaData creates a new instance on every call, so these
 * objects must be compared with equals.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ISignal;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** Describes one signal of a sample list: the signal and the parts it shares with its 2D list. */
public final class SignalMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SignalMetaData2D metaData2D;
    private final ISignal signal;

    public SignalMetaData(SignalMetaData2D metaData2D, ISignal signal) {
        this.metaData2D = Objects.requireNonNull(metaData2D, "metaData2D");
        this.signal = Objects.requireNonNull(signal, "signal");
    }

    public ISignal getSignal() {
        return signal;
    }

    /**
     * None of these getters stores its own copy; each asks the parent every time.
     */
    public ISignalBandwidth getSignalBandwidth() {
        return metaData2D.getSignalBandwidth();
    }

    public EPowerlineFilter getPowerlineFilter() {
        return metaData2D.getPowerlineFilter();
    }

    public Resolution getResolution() {
        return metaData2D.getResolution();
    }

    public SamplingFrequency getSamplingFrequency() {
        return metaData2D.getSamplingFrequency();
    }

    public <T> List<T> lookupAdditionalInfo(Class<T> type) {
        return metaData2D.lookupAdditionalInfo(type);
    }

    @Override
    public boolean equals(Object o) {
        // Both parts must match, so the same signal in two lists with different meta data gives
        // unequal objects.
        return o instanceof SignalMetaData && signal.equals(((SignalMetaData) o).signal)
                && metaData2D.equals(((SignalMetaData) o).metaData2D);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metaData2D, signal);
    }
}
