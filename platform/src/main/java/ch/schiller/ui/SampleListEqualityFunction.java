/*
 * Compares two sample lists value by value, so that a copy with the same content counts as
 * unchanged.
 */
package ch.schiller.ui;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.util.Objects;

/**
 * Compares sample lists by content: equal metadata, sample count, values, states and markers. Two missing lists
 * are equal.
 */
public class SampleListEqualityFunction implements DirtyFlagSupport.EqualityFunction<IImmutableSampleList2D> {

    @Override
    public boolean isEqual(IImmutableSampleList2D first, IImmutableSampleList2D second) {
        // The same object, or two nulls, are equal without looking at the content.
        if (first == second) {
            return true;
        }
        // Sample count and metadata are checked first, so lists of different shape stop before the
        // per-sample loop.
        if (first == null || second == null || first.getSampleCount() != second.getSampleCount()
                || !Objects.equals(first.getMetaData(), second.getMetaData())) {
            return false;
        }
        for (int sample = 0; sample < first.getSampleCount(); sample++) {
            if (first.getMarkerValue(sample) != second.getMarkerValue(sample)) {
                return false;
            }
            // The signal count is taken from the first list, after equal metadata was required
            // above.
            for (int signal = 0; signal < first.getSignalCount(); signal++) {
                if (first.getValue(sample, signal) != second.getValue(sample, signal)
                        || first.getState(sample, signal) != second.getState(sample, signal)) {
                    return false;
                }
            }
        }
        return true;
    }
}
