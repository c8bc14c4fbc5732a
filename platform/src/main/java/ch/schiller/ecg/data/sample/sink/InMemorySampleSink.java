/*
 * Keeps the samples of one recording in a growable in-memory storage until close hands them out as
 * an immutable list or closeAndDiscard drops them. The samples field also serves as the open flag:
 * null means closed, so pushData and close check it first and throw IllegalStateException once it
 * has been cleared. The meta data is fixed at construction, and every pushed list must match it.
 */
package ch.schiller.ecg.data.sample.sink;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleStorage2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/** A sample sink that keeps the samples in memory. Not thread-safe. */
public final class InMemorySampleSink implements ISampleSink {

    private final SignalMetaData2D metaData;
    private MutableSampleStorage2D samples;

    /** A sink with room for initialCapacity samples before it grows. */
    public InMemorySampleSink(SignalMetaData2D metaData, int initialCapacity) {
        this.metaData = metaData;
        this.samples = MutableSampleStorage2D.createEmptyArray(metaData, initialCapacity);
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return metaData;
    }

    @Override
    public void pushData(ISampleList2D data) {
        if (samples == null) {
            throw new IllegalStateException("Sink is closed");
        }
        // The whole meta data must be equal to the sink's by equals, so the storage only ever
        // holds samples of one format. The check comes before add, so a refused list leaves the
        // storage unchanged.
        if (!metaData.equals(data.getMetaData())) {
            throw new IllegalArgumentException("Meta data differs: " + data.getMetaData());
        }
        samples.add(data);
    }

    @Override
    public IImmutableSampleList2D close() {
        if (samples == null) {
            throw new IllegalStateException("Sink is closed");
        }
        // The storage is wrapped without a copy and then dropped from the sink, so no later push
        // can change the list the caller now holds.
        IImmutableSampleList2D result = ImmutableSampleList2D.createWithoutClone(samples);
        samples = null;
        return result;
    }

    @Override
    public void closeAndDiscard() {
        // Unlike close, this has no state check, so calling it twice or after close does not
        // throw.
        samples = null;
    }
}
