/*
 * Makes a read-only 2D list by passing every read to a list it holds; column views and copies come
 * from the base class. It stays read-only only because no one writes the held list: the base class
 * hands it a fresh copy, while createWithoutClone takes the caller's list.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/** A read-only 2D sample list over samples that nobody changes any more. */
public final class ImmutableSampleList2D extends AbstractSampleList2D implements IImmutableSampleList2D {
    private static final long serialVersionUID = 1L;

    private final ISampleList2D samples;

    /**
     * Package-private, so only copies made in this package, or lists passed to createWithoutClone,
     * can be wrapped.
     */
    ImmutableSampleList2D(ISampleList2D samples) {
        this.samples = samples;
    }

    /**
     * Wraps the list without copying it. The caller hands the list over and must not change it
     * any more.
     */
    public static IImmutableSampleList2D createWithoutClone(IMutableSampleList2D samples) {
        return new ImmutableSampleList2D(samples);
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return samples.getMetaData();
    }

    @Override
    public int getSampleCount() {
        return samples.getSampleCount();
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return samples.getValue(sampleIdx, signalIdx);
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return samples.getState(sampleIdx, signalIdx);
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return samples.getMarkerValue(sampleIdx);
    }

    /** Returns this list, as it does not change. */
    @Override
    public IImmutableSampleList2D cloneReadOnly() {
        return this;
    }
}
