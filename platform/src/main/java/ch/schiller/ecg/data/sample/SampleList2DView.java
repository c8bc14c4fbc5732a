/*
 * Shifts every index by offset after checking it against length, then reads from the source. The
 * range is checked only once, at construction. If the source later shrinks, reads fail in the
 * source's own index check instead.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * A read-only window of length samples of another list from offset on. It reads through to the
 * source, so changes there show; clone it to keep the samples.
 */
public final class SampleList2DView extends AbstractSampleList2D {
    private static final long serialVersionUID = 1L;

    private final ISampleList2D source;
    private final int offset;
    private final int length;

    public SampleList2DView(ISampleList2D source, int offset, int length) {
        // An empty view (length 0) is allowed, even at offset equal to the source's sample count.
        if (offset < 0 || length < 0 || offset + length > source.getSampleCount()) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " of " + source.getSampleCount());
        }
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return source.getMetaData();
    }

    @Override
    public int getSampleCount() {
        return length;
    }

    private int index(int sampleIdx) {
        if (sampleIdx < 0 || sampleIdx >= length) {
            throw new IndexOutOfBoundsException("Sample " + sampleIdx + " of " + length);
        }
        // For example, with offset 100 and length 50, sample 0 reads source sample 100 and sample
        // 49 reads 149. Sample 50 throws here.
        return offset + sampleIdx;
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return source.getValue(index(sampleIdx), signalIdx);
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return source.getState(index(sampleIdx), signalIdx);
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return source.getMarkerValue(index(sampleIdx));
    }
}
