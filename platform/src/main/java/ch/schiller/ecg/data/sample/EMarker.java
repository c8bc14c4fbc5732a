/*
 * Names the marker bits of a sample. Each marker's bit is 1 shifted by its ordinal, so the
 * declared order is the stored layout, and reordering or inserting constants would change what
 * stored marker values mean.
 */
package ch.schiller.ecg.data.sample;

import java.util.Arrays;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Marks at a sample, one bit each of the sample's marker value: QRS_TRIGGER 0x01, PM_TRIGGER 0x02,
 * P_ONSET 0x04, P_OFFSET 0x08, QRS_ONSET 0x10, QRS_OFFSET 0x20, T_OFFSET 0x40.
 */
public enum EMarker {
    /** A detected QRS complex (the beat). */
    QRS_TRIGGER,
    /** A pacemaker pulse. */
    PM_TRIGGER,
    P_ONSET,
    P_OFFSET,
    QRS_ONSET,
    QRS_OFFSET,
    T_OFFSET;

    public int getBitMask() {
        return 1 << ordinal();
    }

    public boolean isSetIn(int markerValue) {
        return (markerValue & getBitMask()) != 0;
    }

    public static int toBitMask(Set<EMarker> markers) {
        int mask = 0;
        for (EMarker marker : markers) {
            mask |= marker.getBitMask();
        }
        return mask;
    }

    /** Matches a marker value that has any of the markers set. */
    public static IntPredicate matchAnyOf(EMarker... markers) {
        // With no markers the mask is 0 and nothing matches. Set.copyOf drops duplicates and
        // throws NullPointerException on a null marker. QRS_TRIGGER with PM_TRIGGER gives mask
        // 0x03, which matches 0x12.
        int mask = toBitMask(Set.copyOf(Arrays.asList(markers)));
        return markerValue -> (markerValue & mask) != 0;
    }

    /** Matches no marker value. */
    public static IntPredicate matchNone() {
        return markerValue -> false;
    }
}
