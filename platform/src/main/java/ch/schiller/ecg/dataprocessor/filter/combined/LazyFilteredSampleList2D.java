/*
 * Holds a raw list and the filter choice. The first read of meta data, values, states, markers or
 * signal lists runs CombinedApplicationFilter once under double-checked locking and caches the
 * result. Later reads delegate to that cached list. The sample count comes from raw, because the
 * filters keep the count, so asking for it never filters. All fields are transient, and
 * writeReplace serializes the filtered list in place of this object.
 */
package ch.schiller.ecg.dataprocessor.filter.combined;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.io.ObjectStreamException;

/**
 * A rhythm that is filtered with {@link CombinedApplicationFilter} when it is first read, so a
 * report only pays for the filtering when it draws the rhythm. Serializes as the filtered list.
 */
public final class LazyFilteredSampleList2D implements IImmutableSampleList2D {

    private static final long serialVersionUID = 1L;

    private final transient IImmutableSampleList2D raw;
    private final transient Recording recording;
    private final transient EPowerlineFilter powerlineFilter;
    private final transient EApplicableFilter displayFilter;
    /**
     * volatile lets other threads see the cached result on the lock-free path once it is
     * published.
     */
    private transient volatile IImmutableSampleList2D filtered;

    public LazyFilteredSampleList2D(IImmutableSampleList2D raw, Recording recording, EPowerlineFilter powerlineFilter,
            EApplicableFilter displayFilter) {
        this.raw = raw;
        this.recording = recording;
        this.powerlineFilter = powerlineFilter;
        this.displayFilter = displayFilter;
    }

    private IImmutableSampleList2D filtered() {
        // Reading the volatile field into a local means the fast path reads it only once.
        IImmutableSampleList2D result = filtered;
        if (result == null) {
            synchronized (this) {
                if (filtered == null) {
                    // recording may be null, in which case process receives null for both the type
                    // and the model.
                    filtered = new CombinedApplicationFilter().process(raw,
                            recording == null ? null : recording.getRecordingType(),
                            recording == null ? null : recording.getDeviceModel(), powerlineFilter, displayFilter);
                }
                result = filtered;
            }
        }
        return result;
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return filtered().getMetaData();
    }

    @Override
    public int getSampleCount() {
        // The count is taken from raw so that asking for the length never triggers filtering.
        return raw.getSampleCount();
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return filtered().getValue(sampleIdx, signalIdx);
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return filtered().getState(sampleIdx, signalIdx);
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return filtered().getMarkerValue(sampleIdx);
    }

    @Override
    public ISampleList getSampleList(ISignal signal) {
        return filtered().getSampleList(signal);
    }

    @Override
    public IImmutableSampleList2D cloneReadOnly() {
        // The cached list is already of an immutable type, so it serves as its own read-only
        // clone.
        return filtered();
    }

    @Override
    public IMutableSampleList2D cloneMutable() {
        return filtered().cloneMutable();
    }

    private Object writeReplace() throws ObjectStreamException {
        // All own fields are transient, so serialization writes the filtered list, running the
        // filter first if it has not run yet.
        return filtered();
    }
}
