/*
 * Adds writes and appends to a 2D sample list. The default helpers build on setValue, setState,
 * setMarkerValue and add, so an implementation supplies only those and clear.
 */
package ch.schiller.ecg.data.sample;

/** A 2D sample list that can be changed and appended to. */
public interface IMutableSampleList2D extends ISampleList2D {

    void setValue(int sampleIdx, int signalIdx, int value);

    void setState(int sampleIdx, int signalIdx, byte state);

    void setMarkerValue(int sampleIdx, int markerValue);

    default void set(int sampleIdx, int signalIdx, int value, byte state) {
        setValue(sampleIdx, signalIdx, value);
        setState(sampleIdx, signalIdx, state);
    }

    /** Sets the state of every signal for length samples from offset on. */
    default void fillStates(int offset, int length, byte state) {
        // A length of zero or less changes nothing; every index up to offset + length - 1 must
        // exist.
        for (int sampleIdx = offset; sampleIdx < offset + length; sampleIdx++) {
            for (int signalIdx = 0; signalIdx < getSignalCount(); signalIdx++) {
                setState(sampleIdx, signalIdx, state);
            }
        }
    }

    /** Sets one marker bit and keeps the others. */
    default void setMarker(int sampleIdx, EMarker marker) {
        // Read, OR, write: other marks at the sample stay, whereas setMarkerValue replaces them
        // all. Setting QRS_TRIGGER on 0x04 gives 0x05.
        setMarkerValue(sampleIdx, getMarkerValue(sampleIdx) | marker.getBitMask());
    }

    /**
     * Appends length samples of the source from offset on. Columns are matched by signal; a signal
     * that the source lacks gets value 0 with the state {@link ESampleState#InvalidData}.
     */
    void add(ISampleList2D source, int offset, int length);

    /** Appends all samples of the source. */
    default void add(ISampleList2D source) {
        add(source, 0, source.getSampleCount());
    }

    /** Removes all samples. */
    void clear();
}
