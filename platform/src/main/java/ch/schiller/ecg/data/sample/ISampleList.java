/*
 * Declares the reads of one signal's samples, with the signal's own metadata, views of ranges and
 * a writable copy; a 2D list hands such lists out per signal.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData;

/** The samples of one signal: a value and a state per sample, and the markers of each sample. */
public interface ISampleList {

    SignalMetaData getSignalMetaData();

    int getSampleCount();

    int getValue(int sampleIdx);

    byte getState(int sampleIdx);

    /** True when no error bit of the state is set. */
    boolean isSampleValid(int sampleIdx);

    int getMarkerValue(int sampleIdx);

    boolean isMarkerSet(int sampleIdx, EMarker marker);

    /** A read-only view of numberOfSamples samples from sampleIdx on. */
    ISampleList get(int sampleIdx, int numberOfSamples);

    /** A writable copy. */
    IMutableSampleList cloneMutable();

    /** True when the other list holds the same values, states and markers. */
    boolean compareData(ISampleList other);

    /** The samples as text, one "value state marker" triple a line, for logs and tests. */
    String formatAsList();
}
