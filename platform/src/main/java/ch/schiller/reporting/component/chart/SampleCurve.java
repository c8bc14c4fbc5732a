/*
 * Couples a trend sample list with its line style, caption and the resolution its values are shown
 * in on the chart axis. SampleCurveDrawer reads the samples and the style, and the chart caption
 * reads the colour, name and unit through ICurveLabel.
 */
package ch.schiller.reporting.component.chart;

import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;

import java.awt.Color;

/** A trend of a chart: its samples, drawn in the resolution of the chart axis, and its look. */
public final class SampleCurve implements ICurveLabel {

    private final ISampleList samples;
    private final Color color;
    private final float width;
    private final boolean dash;
    private final String name;
    private final String unit;
    private final Resolution resolution;

    /**
     * @param samples    the trend, or null when the recording has none
     * @param resolution the resolution of the values on the axis, for example one tenth of a MET
     */
    public SampleCurve(ISampleList samples, Color color, float width, boolean dash, String name, String unit, Resolution resolution) {
        // A null list is allowed; the drawer then draws nothing.
        this.samples = samples;
        this.color = color;
        this.width = width;
        this.dash = dash;
        this.name = name;
        this.unit = unit;
        // A null resolution makes the drawer keep the samples' own resolution.
        this.resolution = resolution;
    }

    public ISampleList getSamples() {
        return samples;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /** Line width in points. */
    public float getWidth() {
        return width;
    }

    /**
     * True draws the line dashed.
     */
    public boolean isDash() {
        return dash;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    public Resolution getResolution() {
        return resolution;
    }
}
