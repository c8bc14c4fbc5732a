/*
 * Maps logical sample indexes, oldest first, onto the fixed physical slots of a
 * MutableSampleArray2D. It uses a start slot and its own sample count: logical index i lives in
 * slot (start + i) % ringBufferSize. The getters and setters translate the index and then delegate
 * to the buffer. add first stages the kept samples in a temporary array, then writes them one by
 * one. The ring grows until full, after which each write overwrites the slot at start and advances
 * start.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * A writable 2D sample list of fixed size that keeps the newest samples: once full, each appended
 * sample drops the oldest. Index 0 is always the oldest sample held. Not thread-safe.
 */
public class RingBufferSampleList2D extends AbstractSampleList2D implements IMutableSampleList2D {
    private static final long serialVersionUID = 1L;

    /** Holds ringBufferSize samples; the oldest is at start. */
    private final MutableSampleArray2D buffer;
    private final int ringBufferSize;
    /**
     * The physical slot that holds logical sample 0.
     */
    private int start;
    /**
     * The number of samples held, from 0 up to ringBufferSize. The buffer itself always reports
     * ringBufferSize samples.
     */
    private int sampleCount;

    public RingBufferSampleList2D(SignalMetaData2D metaData, int ringBufferSize) {
        if (ringBufferSize < 1) {
            throw new IllegalArgumentException("Ring buffer size must be positive: " + ringBufferSize);
        }
        // Created filled so that the buffer's own index checks accept every slot. This list's
        // sampleCount alone limits which slots can be read.
        this.buffer = MutableSampleArray2D.createFilledArray(metaData, ringBufferSize);
        this.ringBufferSize = ringBufferSize;
    }

    /** The number of samples the buffer holds when full. */
    public int getRingBufferSize() {
        return ringBufferSize;
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return buffer.getMetaData();
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    private int index(int sampleIdx) {
        if (sampleIdx < 0 || sampleIdx >= sampleCount) {
            throw new IndexOutOfBoundsException("Sample " + sampleIdx + " of " + sampleCount);
        }
        // For example, with size 5 and start 3, sample 3 lives in slot (3 + 3) % 5 = 1.
        return (start + sampleIdx) % ringBufferSize;
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return buffer.getValue(index(sampleIdx), signalIdx);
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return buffer.getState(index(sampleIdx), signalIdx);
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return buffer.getMarkerValue(index(sampleIdx));
    }

    @Override
    public void setValue(int sampleIdx, int signalIdx, int value) {
        buffer.setValue(index(sampleIdx), signalIdx, value);
    }

    @Override
    public void setState(int sampleIdx, int signalIdx, byte state) {
        buffer.setState(index(sampleIdx), signalIdx, state);
    }

    @Override
    public void setMarkerValue(int sampleIdx, int markerValue) {
        buffer.setMarkerValue(index(sampleIdx), markerValue);
    }

    /** Appends the samples; of more than the buffer holds only the newest stay. */
    @Override
    public void add(ISampleList2D source, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > source.getSampleCount()) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " of " + source.getSampleCount());
        }
        // Only the newest ringBufferSize samples can survive, so older ones are never copied. For
        // example, size 4 and length 10 skip 6 and keep the last 4.
        int skip = Math.max(0, length - ringBufferSize);
        MutableSampleArray2D incoming = MutableSampleArray2D.createEmptyArray(getMetaData(), length - skip);
        // Copying into a separate array means the source is read completely before the ring
        // changes. This matters when the source is this buffer or a view of it. The copy also maps
        // the source's signals onto this list's columns.
        incoming.add(source, offset + skip, length - skip);
        for (int idx = 0; idx < incoming.getSampleCount(); idx++) {
            int target;
            if (sampleCount < ringBufferSize) {
                // While not yet full, the next free slot follows the newest sample.
                target = (start + sampleCount) % ringBufferSize;
                sampleCount++;
            } else {
                // When full, the oldest slot is reused and start moves on, so the sample after it
                // becomes index 0.
                target = start;
                start = (start + 1) % ringBufferSize;
            }
            for (int signalIdx = 0; signalIdx < incoming.getSignalCount(); signalIdx++) {
                buffer.set(target, signalIdx, incoming.getValue(idx, signalIdx), incoming.getState(idx, signalIdx));
            }
            buffer.setMarkerValue(target, incoming.getMarkerValue(idx));
        }
    }

    @Override
    public void clear() {
        // The slot contents stay in the buffer but cannot be reached until overwritten.
        start = 0;
        sampleCount = 0;
    }

    /** A writable copy of the samples held, oldest first. */
    public IMutableSampleList2D cloneBufferNormalized() {
        return copy();
    }
}
