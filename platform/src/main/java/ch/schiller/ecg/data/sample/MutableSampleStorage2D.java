/*
 * Adds no state or behavior to MutableSampleArray2D apart from a factory that returns this
 * subtype. Storing, growing and appending all work exactly as in the parent.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/** A writable 2D sample list for a whole recording: appended to as the samples arrive. */
public class MutableSampleStorage2D extends MutableSampleArray2D {
    private static final long serialVersionUID = 1L;

    protected MutableSampleStorage2D(SignalMetaData2D metaData, int capacity) {
        super(metaData, capacity);
    }

    /** An empty storage with room for capacity samples before it grows. */
    public static MutableSampleStorage2D createEmptyArray(SignalMetaData2D metaData, int capacity) {
        return new MutableSampleStorage2D(metaData, capacity);
    }
}
