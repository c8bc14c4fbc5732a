/*
 * Immutable axis description: a label, integer lower and upper bounds, and a scale. The axis drawn
 * from it is (upper - lower) * scale long. Because the bounds are integers, grid lines, ticks and
 * tick values fall on whole units.
 */
package ch.schiller.recording.spiro.report.component.chart;

public final class ReportAxisConfig {
    private final String label;
    private final int lowerBound;
    private final int upperBound;
    private final float scale;

    /**
     * Copies the enum's value into the scale field, so this gives the same result as passing that
     * value to the float constructor.
     */
    public ReportAxisConfig(final String label, final int lowerBound, final int upperBound, final EChartCurveScale scale) {
        this(label, lowerBound, upperBound, scale.getValue());
    }

    public ReportAxisConfig(final String label, final int lowerBound, final int upperBound, final float scale) {
        this.label = label;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.scale = scale;
    }

    public String getLabel() {
        return label;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public float getScale() {
        return scale;
    }
}
