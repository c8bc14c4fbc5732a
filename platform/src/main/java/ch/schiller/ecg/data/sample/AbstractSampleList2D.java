/*
 * Gives every 2D sample list its column views and copies, built only on the abstract reads. Both
 * clones go through copy, which fills a new MutableSampleArray2D from this list, so neither
 * read-only nor writable clones share storage with it.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;

import java.io.Serializable;

/** What every 2D sample list derives from its values, states and markers. */
abstract class AbstractSampleList2D implements ISampleList2D, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ISampleList getSampleList(ISignal signal) {
        int signalIdx = getMetaData().getSignalIdx(signal);
        // -aVR is served from the aVR column read inverted, but only when the list has no -aVR
        // column of its own; a stored ECG_NaVR column wins.
        if (signalIdx < 0 && signal == EECGSignal.ECG_NaVR && getMetaData().containsSignal(EECGSignal.ECG_aVR)) {
            return new SampleListColumn(this, getMetaData().getSignalIdx(EECGSignal.ECG_aVR), 0, -1, true);
        }
        if (signalIdx < 0) {
            throw new IllegalArgumentException("No signal " + signal + " in " + getMetaData().getSignalIds());
        }
        return new SampleListColumn(this, signalIdx, 0, -1, false);
    }

    @Override
    public IImmutableSampleList2D cloneReadOnly() {
        // Wrapping a fresh copy that nobody else holds keeps the read-only list from changing.
        return new ImmutableSampleList2D(copy());
    }

    @Override
    public IMutableSampleList2D cloneMutable() {
        return copy();
    }

    /** A writable copy of all samples. */
    MutableSampleArray2D copy() {
        MutableSampleArray2D copy = MutableSampleArray2D.createEmptyArray(getMetaData(), getSampleCount());
        copy.add(this);
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getSampleCount() + " samples of " + getMetaData().getSignalIds() + "]";
    }
}
