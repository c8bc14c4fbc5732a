/*
 * Adapts one column of a 2D list to the 1D interface. It keeps only the 2D list, a column, a start
 * offset and an optional fixed length, and copies no samples. Every read checks the index against
 * getSampleCount, adds the offset and delegates to the 2D list. With the negated flag, the values
 * read are sign-flipped and the signal meta data reports ECG_NaVR. States and markers are passed
 * through unchanged. get and cloneMutable return new columns of the same kind, either as a
 * narrower window or over a fresh copy.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;

/**
 * One signal of a 2D list, from a first sample on, as a 1D list. Writes go to the 2D list, which
 * must then be writable. A negated column (-aVR read from aVR) inverts the values both ways.
 */
final class SampleListColumn implements IMutableSampleList {

    private final ISampleList2D samples;
    private final int signalIdx;
    private final int offset;
    /** The number of samples, or -1 to follow the 2D list's sample count. */
    private final int length;
    private final boolean negated;

    SampleListColumn(ISampleList2D samples, int signalIdx, int offset, int length, boolean negated) {
        this.negated = negated;
        this.samples = samples;
        this.signalIdx = signalIdx;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public SignalMetaData getSignalMetaData() {
        // A negated column reports ECG_NaVR whatever its column index. Otherwise it reports the
        // meta data of its own column.
        return negated ? new SignalMetaData(samples.getMetaData(), EECGSignal.ECG_NaVR) : samples.getMetaData().getSignalMetaData(signalIdx);
    }

    @Override
    public int getSampleCount() {
        // For example, with length -1 and offset 20 over a 2D list of 100 samples, the column
        // holds 80. It follows the 2D list as samples are appended.
        return length < 0 ? samples.getSampleCount() - offset : length;
    }

    private int index(int sampleIdx) {
        if (sampleIdx < 0 || sampleIdx >= getSampleCount()) {
            throw new IndexOutOfBoundsException("Sample " + sampleIdx + " of " + getSampleCount());
        }
        return offset + sampleIdx;
    }

    @Override
    public int getValue(int sampleIdx) {
        int value = samples.getValue(index(sampleIdx), signalIdx);
        // Only the value is negated. The state and marker of the sample are shared with the source
        // column as they are.
        return negated ? -value : value;
    }

    @Override
    public byte getState(int sampleIdx) {
        return samples.getState(index(sampleIdx), signalIdx);
    }

    @Override
    public boolean isSampleValid(int sampleIdx) {
        return Sample.isStateOK(getState(sampleIdx));
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return samples.getMarkerValue(index(sampleIdx));
    }

    @Override
    public boolean isMarkerSet(int sampleIdx, EMarker marker) {
        return marker.isSetIn(getMarkerValue(sampleIdx));
    }

    @Override
    public ISampleList get(int sampleIdx, int numberOfSamples) {
        if (sampleIdx < 0 || numberOfSamples < 0 || sampleIdx + numberOfSamples > getSampleCount()) {
            throw new IndexOutOfBoundsException(sampleIdx + "+" + numberOfSamples + " of " + getSampleCount());
        }
        // The sub-column has a fixed length, so it does not grow when the 2D list does.
        return new SampleListColumn(samples, signalIdx, offset + sampleIdx, numberOfSamples, negated);
    }

    @Override
    public IMutableSampleList cloneMutable() {
        // Copies every signal of the covered range, not just this column, because the copy must
        // keep the 2D layout for signalIdx to stay valid.
        MutableSampleArray2D copy = MutableSampleArray2D.createEmptyArray(samples.getMetaData(), getSampleCount());
        copy.add(samples, offset, getSampleCount());
        // The copy is owned by the new column alone, so later changes to the original do not show.
        // Length -1 makes it follow the copy's own count.
        return new SampleListColumn(copy, signalIdx, 0, -1, negated);
    }

    @Override
    public boolean compareData(ISampleList other) {
        // Compares what the getters return, so a negated column is compared by its sign-flipped
        // values.
        if (other == null || other.getSampleCount() != getSampleCount()) {
            return false;
        }
        for (int idx = 0; idx < getSampleCount(); idx++) {
            if (getValue(idx) != other.getValue(idx) || getState(idx) != other.getState(idx)
                    || getMarkerValue(idx) != other.getMarkerValue(idx)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String formatAsList() {
        StringBuilder text = new StringBuilder();
        for (int idx = 0; idx < getSampleCount(); idx++) {
            // Writes one line per sample in the form "value state marker".
            text.append(getValue(idx)).append(' ').append(getState(idx)).append(' ').append(getMarkerValue(idx)).append('\n');
        }
        return text.toString();
    }

    private IMutableSampleList2D writable() {
        if (!(samples instanceof IMutableSampleList2D)) {
            throw new UnsupportedOperationException("Read-only sample list");
        }
        return (IMutableSampleList2D) samples;
    }
}
