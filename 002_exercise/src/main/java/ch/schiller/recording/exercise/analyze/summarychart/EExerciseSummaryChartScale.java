/*
 * Lists the fixed y ranges of the exercise summary chart, all starting at 0, and lets a caller
 * step to the neighbouring range. Stepping saturates: increase from _1000 or _1500 returns _1500,
 * and decrease from _200 or _150 returns _150.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import java.util.Comparator;

public enum EExerciseSummaryChartScale
{
    _150(150),
    _200(200),
    _250(250),
    _400(400),
    _500(500),
    _1000(1000),
    _1500(1500);

    private final int yMax;

    EExerciseSummaryChartScale(int yMax)
    {
        this.yMax = yMax;
    }

    public int getYMin()
    {
        return 0;
    }

    public int getYMax()
    {
        return yMax;
    }

    public double getTick()
    {
        // Ten tick intervals per range, e.g. _250 gives 25.0.
        return yMax / 10D;
    }

    public EExerciseSummaryChartScale increase()
    {
        switch (this)
        {
            case _150:
                return _200;

            case _200:
                return _250;

            case _250:
                return _400;

            case _400:
                return _500;

            case _500:
                return _1000;

            default:
                return _1500;
        }
    }

    public EExerciseSummaryChartScale decrease()
    {
        switch (this)
        {
            case _250:
                return _200;

            case _400:
                return _250;

            case _500:
                return _400;

            case _1500:
                return _1000;

            case _1000:
                return _500;

            default:
                return _150;
        }
    }

    /**
     * Orders scales by upper bound, which matches declaration order.
     */
    public static Comparator<EExerciseSummaryChartScale> getComparator()
    {
        return (scale1, scale2) -> Double.compare(scale1.getYMax(), scale2.getYMax());
    }
}
