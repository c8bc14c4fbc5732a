/*
 * Lists symmetric y ranges around 0 for the ST trend chart, each with its own tick spacing, and
 * steps between neighbouring ranges; increase stops at _10 and decrease stops at _1.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import java.util.Comparator;

public enum ESTTrendChartScale
{
    /**
     * Arguments are yMin, yMax, tick; e.g. _2 spans -2 to 2 with a tick every 0.5.
     */
    _1(-1, 1, 0.25),
    _2(-2, 2, 0.5),
    _5(-5, 5, 1),
    _10(-10, 10, 2.5);

    private final int yMax;
    private final int yMin;
    private final double tick;

    ESTTrendChartScale(int yMin, int yMax, double tick)
    {
        this.yMin = yMin;
        this.yMax = yMax;
        this.tick = tick;
    }

    public int getYMin()
    {
        return yMin;
    }

    public int getYMax()
    {
        return yMax;
    }

    public double getTick()
    {
        return tick;
    }

    public ESTTrendChartScale increase()
    {
        switch (this)
        {
            case _1:
                return _2;

            case _2:
                return _5;

            default:
                return _10;
        }
    }

    public ESTTrendChartScale decrease()
    {
        switch (this)
        {
            case _10:
                return _5;

            case _5:
                return _2;

            default:
                return _1;
        }
    }

    /**
     * Orders scales by upper bound, which matches declaration order.
     */
    public static Comparator<ESTTrendChartScale> getComparator()
    {
        return (scale1, scale2) -> Double.compare(scale1.getYMax(), scale2.getYMax());
    }
}
