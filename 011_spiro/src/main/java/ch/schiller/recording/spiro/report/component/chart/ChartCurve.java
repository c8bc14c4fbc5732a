/*
 * Holds the three inputs VolumeChart needs for one curve: the sample list to convert and plot, the
 * stroke color, and the stroke width. Instances are immutable.
 */
package ch.schiller.recording.spiro.report.component.chart;

import ch.schiller.ecg.data.sample.ISampleList;

import java.awt.Color;

public final class ChartCurve {

    /**
     * Standard stroke widths. The two-argument constructor uses CURVEWIDTH_NORMAL.
     */
    public static final float CURVEWIDTH_NORMAL = 1.0f;
    public static final float CURVEWIDTH_THICK = 1.5f;

    private final ISampleList curveSamples;
    private final Color curveColor;
    private final float curveWidth;

    public ChartCurve(final ISampleList curveSamples, final Color curveColor) {
        this.curveSamples = curveSamples;
        this.curveColor = curveColor;
        this.curveWidth = ChartCurve.CURVEWIDTH_NORMAL;
    }

    /**
     * Accepts any width, including values other than the two constants.
     */
    public ChartCurve(final ISampleList curveSamples, final Color curveColor, final float curveWidth) {
        this.curveSamples = curveSamples;
        this.curveColor = curveColor;
        this.curveWidth = curveWidth;
    }

    public ISampleList getCurveSamples() {
        return curveSamples;
    }

    public Color getCurveColor() {
        return curveColor;
    }

    public float getCurveWidth() {
        return curveWidth;
    }
}
