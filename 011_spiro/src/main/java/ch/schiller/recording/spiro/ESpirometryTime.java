/*
 * Lists the selectable time scales in millimetres per second, each carrying its integer value,
 * plus a comparator that orders them by that value.
 */
package ch.schiller.recording.spiro;

import java.util.Comparator;

public enum ESpirometryTime {

    _10_mm_per_s(10),
    _20_mm_per_s(20),
    _30_mm_per_s(30),
    _40_mm_per_s(40),

    ;

    private final int time;

    private ESpirometryTime(final int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public static class ESpirometryTimeComparator implements Comparator<ESpirometryTime> {

        @Override
        public int compare(final ESpirometryTime o1, final ESpirometryTime o2) {
            // Sorts by the stored number, not by declaration position, so where a new constant is
            // placed does not change the order.
            return Double.compare(o1.getTime(), o2.getTime());
        }

    }

}
