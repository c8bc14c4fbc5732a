/*
 * Lists the selectable volume scales in millimetres per litre, each carrying its integer value,
 * plus a comparator that orders them by that value.
 */
package ch.schiller.recording.spiro;

import java.util.Comparator;

public enum ESpirometryVolume {

    _5_mm_per_l(5),
    _10_mm_per_l(10),
    _20_mm_per_l(20),

    ;

    private final int volume;

    private ESpirometryVolume(final int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public static class ESpirometryVolumeComparator implements Comparator<ESpirometryVolume> {

        @Override
        public int compare(final ESpirometryVolume o1, final ESpirometryVolume o2) {
            // Sorts by the stored number, not by declaration position, so where a new constant is
            // placed does not change the order.
            return Double.compare(o1.getVolume(), o2.getVolume());
        }

    }

}
