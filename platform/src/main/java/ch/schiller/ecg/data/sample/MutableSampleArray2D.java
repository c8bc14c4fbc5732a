/*
 * Holds the samples of a 2D list in three flat arrays: values and states with one entry per sample
 * and signal, and markers with one entry per sample. Every getter and setter goes through index or
 * checkSample, so only the first sampleCount samples can be reached even when the arrays are
 * larger. add copies samples from any other 2D list and matches signals by identity, not by column
 * position. Before writing, it grows all three arrays together through ensureCapacity. clear only
 * resets the count, so the allocated capacity is kept for the next appends.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.Arrays;
import java.util.Objects;

/** A writable 2D sample list in arrays that grow as samples are appended. Not thread-safe. */
public class MutableSampleArray2D extends AbstractSampleList2D implements IMutableSampleList2D {
    private static final long serialVersionUID = 1L;

    private final SignalMetaData2D metaData;
    /**
     * Cached from metaData; it is the stride between samples in values and states.
     */
    private final int signalCount;
    /**
     * The number of samples in use. It never exceeds markers.length, which is the current capacity
     * in samples.
     */
    private int sampleCount;
    /** Sample-major: the value of sample s, signal c is at s * signalCount + c. */
    private int[] values;
    /**
     * Parallel to values, with the same sample-major layout, so one index serves both arrays.
     */
    private byte[] states;
    private int[] markers;

    /**
     * A capacity of zero or less still allocates room for one sample. No samples are in use until
     * add or createFilledArray sets the count.
     */
    protected MutableSampleArray2D(SignalMetaData2D metaData, int capacity) {
        this.metaData = Objects.requireNonNull(metaData, "metaData");
        this.signalCount = metaData.getSignalCount();
        int samples = Math.max(capacity, 1);
        this.values = new int[samples * signalCount];
        this.states = new byte[samples * signalCount];
        this.markers = new int[samples];
    }

    /** An empty list with room for capacity samples before it grows. */
    public static MutableSampleArray2D createEmptyArray(SignalMetaData2D metaData, int capacity) {
        return new MutableSampleArray2D(metaData, capacity);
    }

    /** A list of sampleCount samples, each with value 0, state 0 (valid) and no markers. */
    public static MutableSampleArray2D createFilledArray(SignalMetaData2D metaData, int sampleCount) {
        MutableSampleArray2D array = new MutableSampleArray2D(metaData, sampleCount);
        // Java zero-fills new arrays, so setting the count is enough to expose sampleCount samples
        // with value 0, state 0 and marker 0.
        array.sampleCount = sampleCount;
        return array;
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return metaData;
    }

    @Override
    public int getSampleCount() {
        return sampleCount;
    }

    private int index(int sampleIdx, int signalIdx) {
        checkSample(sampleIdx);
        if (signalIdx < 0 || signalIdx >= signalCount) {
            throw new IndexOutOfBoundsException("Signal " + signalIdx + " of " + signalCount);
        }
        // For example, with 3 signals, sample 2 and signal 1 map to 2 * 3 + 1 = 7.
        return sampleIdx * signalCount + signalIdx;
    }

    private void checkSample(int sampleIdx) {
        if (sampleIdx < 0 || sampleIdx >= sampleCount) {
            throw new IndexOutOfBoundsException("Sample " + sampleIdx + " of " + sampleCount);
        }
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return values[index(sampleIdx, signalIdx)];
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return states[index(sampleIdx, signalIdx)];
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        checkSample(sampleIdx);
        return markers[sampleIdx];
    }

    @Override
    public void setValue(int sampleIdx, int signalIdx, int value) {
        values[index(sampleIdx, signalIdx)] = value;
    }

    @Override
    public void setState(int sampleIdx, int signalIdx, byte state) {
        states[index(sampleIdx, signalIdx)] = state;
    }

    @Override
    public void setMarkerValue(int sampleIdx, int markerValue) {
        checkSample(sampleIdx);
        markers[sampleIdx] = markerValue;
    }

    @Override
    public void add(ISampleList2D source, int offset, int length) {
        // The range is checked before anything changes, so bad arguments leave the list as it was.
        if (offset < 0 || length < 0 || offset + length > source.getSampleCount()) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " of " + source.getSampleCount());
        }
        // Resolved once per call, before any copying, so each sample only looks up the precomputed
        // column.
        int[] columns = mapColumns(source.getMetaData());
        ensureCapacity(sampleCount + length);
        for (int idx = 0; idx < length; idx++) {
            int target = sampleCount + idx;
            for (int signalIdx = 0; signalIdx < signalCount; signalIdx++) {
                int column = columns[signalIdx];
                // A signal the source lacks (column -1) is filled with value 0.
                values[target * signalCount + signalIdx] = column < 0 ? 0 : source.getValue(offset + idx, column);
                // The same missing signal gets the InvalidData state, so readers can tell the
                // filler from real data.
                states[target * signalCount + signalIdx] = column < 0
                        ? (byte) ESampleState.InvalidData.getStateId() : source.getState(offset + idx, column);
            }
            markers[target] = source.getMarkerValue(offset + idx);
        }
        // The count is raised only after all samples are written. If reading the source throws
        // partway through, the new samples stay hidden.
        sampleCount += length;
    }

    /** For each own column, the source column of the same signal, or -1. */
    private int[] mapColumns(SignalMetaData2D source) {
        int[] columns = new int[signalCount];
        for (int signalIdx = 0; signalIdx < signalCount; signalIdx++) {
            ISignal signal = metaData.getSignal(signalIdx);
            // Checks the same column position first and falls back to a search. getSignalIdx
            // returns the first match, or -1 when the source lacks the signal.
            columns[signalIdx] = signalIdx < source.getSignalCount() && source.getSignal(signalIdx).equals(signal)
                    ? signalIdx : source.getSignalIdx(signal);
        }
        return columns;
    }

    private void ensureCapacity(int samples) {
        if (samples > markers.length) {
            // Grows to at least double the capacity to keep repeated appends cheap. For example,
            // capacity 4 needing 5 becomes 8, and needing 20 becomes 20.
            int newCapacity = Math.max(samples, markers.length * 2);
            values = Arrays.copyOf(values, newCapacity * signalCount);
            states = Arrays.copyOf(states, newCapacity * signalCount);
            markers = Arrays.copyOf(markers, newCapacity);
        }
    }

    @Override
    public void clear() {
        // The arrays and their contents are kept. The getters reject the old samples until add
        // writes over them.
        sampleCount = 0;
    }
}
