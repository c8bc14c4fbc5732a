/*
 * Declares the reads of a multi-signal sample table, indexed by sample and then by signal column,
 * and builds validity checks and marker searches on them as defaults. Validity comes only from the
 * state byte through Sample.isStateOK; the value is never looked at. Column views and copies are
 * left to implementations.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/**
 * Samples of several signals at one sampling frequency: per sample a value and a state for each
 * signal (column), and one marker value (a bit set of {@link EMarker}) shared by all signals.
 */
public interface ISampleList2D {

    SignalMetaData2D getMetaData();

    int getSampleCount();

    default int getSignalCount() {
        return getMetaData().getSignalCount();
    }

    int getValue(int sampleIdx, int signalIdx);

    byte getState(int sampleIdx, int signalIdx);

    int getMarkerValue(int sampleIdx);

    /** True when no error bit of the state is set. */
    default boolean isSampleValid(int sampleIdx, int signalIdx) {
        return Sample.isStateOK(getState(sampleIdx, signalIdx));
    }

    /** True when every sample of every signal is valid (also for an empty list). */
    default boolean areAllSamplesValid() {
        // Stops at the first invalid sample, so the cost is up to samples times signals calls; a
        // list with no samples or no signals gives true.
        for (int sampleIdx = 0; sampleIdx < getSampleCount(); sampleIdx++) {
            for (int signalIdx = 0; signalIdx < getSignalCount(); signalIdx++) {
                if (!isSampleValid(sampleIdx, signalIdx)) {
                    return false;
                }
            }
        }
        return true;
    }

    default boolean isMarkerSet(int sampleIdx, EMarker marker) {
        return marker.isSetIn(getMarkerValue(sampleIdx));
    }

    /** The first sample at or after startIdx that has the marker, or -1. */
    default int findMarker(EMarker marker, int startIdx) {
        // A negative start is treated as 0, and a start at or past the end gives -1. With
        // QRS_TRIGGER at samples 3 and 9, startIdx 4 returns 9 and startIdx 10 returns -1.
        for (int sampleIdx = Math.max(0, startIdx); sampleIdx < getSampleCount(); sampleIdx++) {
            if (isMarkerSet(sampleIdx, marker)) {
                return sampleIdx;
            }
        }
        return -1;
    }

    /**
     * The samples of one signal, as a view of this list; -aVR (ECG_NaVR) is also read inverted from aVR.
     *
     * @throws IllegalArgumentException if the list does not hold the signal
     */
    ISampleList getSampleList(ISignal signal);

    /** A read-only copy (an immutable list may return itself). */
    IImmutableSampleList2D cloneReadOnly();

    /** A writable copy. */
    IMutableSampleList2D cloneMutable();
}
