/*
 * Draws one trend as a polyline inside a chart area. Each sample's time comes from the sampling
 * frequency and the chart's x scale. Its value is converted to the curve's resolution, offset by
 * the axis minimum and scaled to y. Drawing stops past the right edge, and values are clamped to
 * the area's height. Invalid samples end the current subpath, and the dash pattern is reset
 * afterwards.
 */
package ch.schiller.reporting.component.chart;

import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.reporting.IGraphicsContext;

import java.io.IOException;

/** Draws trends into a chart area, cut at its edges, with gaps where samples are not valid. */
public final class SampleCurveDrawer {

    private final float absX;
    private final float absY;
    private final float width;
    private final float height;
    private final float xScale;
    private final float yScale;
    private final ReportChartConfig chartConfig;

    public SampleCurveDrawer(float absX, float absY, float width, float height, float xScale, float yScale, ReportChartConfig chartConfig) {
        this.absX = absX;
        this.absY = absY;
        this.width = width;
        this.height = height;
        this.xScale = xScale;
        this.yScale = yScale;
        this.chartConfig = chartConfig;
    }

    public void drawCurves(IGraphicsContext context, SampleCurve curve) throws IOException {
        if (curve == null || curve.getSamples() == null) {
            return;
        }
        ISampleList samples = curve.getSamples();
        Resolution resolution = samples.getSignalMetaData().getResolution();
        SamplingFrequency frequency = samples.getSignalMetaData().getSamplingFrequency();
        // Values are converted from the list's own resolution to this one so they match the axis
        // units.
        Resolution target = curve.getResolution() == null ? resolution : curve.getResolution();
        context.setStrokingColor(curve.getColor());
        context.setLineWidth(curve.getWidth());
        context.setLineCapStyle(1);
        context.setLineJoinStyle(1);
        // Dashed curves use 3-unit dashes and gaps; an empty array means a solid line.
        context.setLineDashPattern(curve.isDash() ? new float[] {3f} : new float[0], 0f);
        boolean pen = false;
        boolean path = false;
        for (int i = 0; i < samples.getSampleCount(); i++) {
            float x = frequency.getMillisecondsForSamples(i) * xScale;
            // Time grows with the index, so once a sample lies past the right edge all later ones
            // do too.
            if (x > width) {
                break;
            }
            if (!samples.isSampleValid(i)) {
                // Lifting the pen makes the next valid sample start a new subpath, which leaves a
                // gap.
                pen = false;
                continue;
            }
            double value = resolution.convertDoubleToResolution(samples.getValue(i), target);
            // Clamped to the area. For example, a value of 250 with minimum 0, yScale 0.5 and
            // height 100 gives 125, which is drawn at 100.
            float y = (float) Math.max(0, Math.min(height, (value - chartConfig.getMinMeas()) * yScale));
            if (pen) {
                context.lineTo(absX + x, absY + y);
            } else {
                context.moveTo(absX + x, absY + y);
            }
            pen = true;
            path = true;
        }
        // Strokes only if at least one point was placed.
        if (path) {
            context.stroke();
        }
        // Later drawing expects a solid line.
        context.setLineDashPattern(new float[0], 0f);
    }
}
