/*
 * Defines three fixed y-axis ranges for the lactate chart, all starting at zero, and steps between
 * them one level at a time.
 */
package ch.schiller.recording.exercise.acquire.chart;

import java.util.Comparator;

public enum ELactateChartScale {

    _5(5, 1),
    _10(10, 2),
    _20(20, 5);

    private final int yMax;
    private final int tick;

    ELactateChartScale(int yMax, int tick) {
        this.yMax = yMax;
        this.tick = tick;
    }

    public int getYMin() {
        return 0;
    }

    public int getYMax() {
        return yMax;
    }

    public double getTick() {
        return tick;
    }

    /**
     * _5 becomes _10, while _10 and _20 both become _20, so the largest range is a ceiling.
     */
    public ELactateChartScale increase() {
        switch (this) {
            case _5:
                return _10;
            default:
                return _20;
        }
    }

    /**
     * Mirror of increase: _20 becomes _10, and the other two become _5.
     */
    public ELactateChartScale decrease() {
        switch (this) {
            case _20:
                return _10;
            default:
                return _5;
        }
    }

    // orders the scales by their maximum y value
    public static Comparator<ELactateChartScale> getComparator() {
        return (scale1, scale2) -> Double.compare(scale1.getYMax(), scale2.getYMax());
    }
}
