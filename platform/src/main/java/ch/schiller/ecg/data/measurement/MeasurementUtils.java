/*
 * Holds a shared empty measurement set and merges parallel lists of sets into one list of
 * read-only sets.
 */
package ch.schiller.ecg.data.measurement;

import java.util.ArrayList;
import java.util.List;

/** Shared measurement helpers. */
public final class MeasurementUtils {

    /** The empty read-only set, for "no measurements" without null. */
    public static final IImmutableMeasurementSet EMPTY_SET = new ImmutableMeasurementSet();

    private MeasurementUtils() {
    }

    /**
     * Merges lists of sets index by index: entry i of the result holds the measurements of entry i
     * of every list, where a later list wins for a signal that two hold. The result is as long as
     * the longest list; a shorter list adds nothing to the indices it lacks.
     */
    public static List<IImmutableMeasurementSet> mergeListsAtSameIndex(List<? extends List<? extends IMeasurementSet>> lists) {
        List<IImmutableMeasurementSet> result = new ArrayList<>();
        // Runs until no list reaches idx. Lists [A, B] and [C] give A merged with C (C wins for
        // shared signals), then B, and stop with two entries. An empty outer list gives an empty
        // result.
        for (int idx = 0; ; idx++) {
            MutableMeasurementSet merged = new MutableMeasurementSet();
            boolean any = false;
            for (List<? extends IMeasurementSet> list : lists) {
                if (idx < list.size()) {
                    any = true;
                    // A null entry still counts as present, so it yields an empty or partial set
                    // at that index rather than ending the loop.
                    if (list.get(idx) != null) {
                        merged.putAll(list.get(idx));
                    }
                }
            }
            if (!any) {
                return result;
            }
            result.add(new ImmutableMeasurementSet(merged));
        }
    }
}
