/*
 * Draws one trend chart: first the grid layer and axes from the inherited chart base, then each
 * sample curve through a SampleCurveDrawer, then the blood pressure curve through a BPDrawer if
 * one is set. Trend labels are drawn separately, through drawTrendLabel, as captions above the
 * plot.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.recording.rescue.report.component.chart.ChartData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.chart.AbstractReportChart;
import ch.schiller.reporting.component.chart.BPDrawer;
import ch.schiller.reporting.component.chart.ICurveLabel;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.component.chart.SampleCurveDrawer;

import java.io.IOException;

public class TrendChart extends AbstractReportChart {

    private final SampleCurveDrawer sampleCurveDrawer;
    private final BPDrawer bpDrawer;

    public TrendChart(final float absX, final float absY, final float width, final float height,
            final ReportChartConfig chartConfig) {
        super(absX, absY, width, height, chartConfig);

        // Both drawers receive the inherited xScale and yScale fields as they stand once the super
        // constructor has run.
        sampleCurveDrawer = new SampleCurveDrawer(absX, absY, width, height, xScale, yScale, chartConfig);
        bpDrawer = new BPDrawer(absX, absY, xScale, yScale);
    }

    public void drawTrendLabel(final IGraphicsContext context,
                               final float absX, final ICurveLabel label) throws IOException {

        // The caption sits 5 units above the chart height, at the x position the caller passes in.
        drawCaption(context, absX, height + 5, 13, label);
    }

    public void draw(final IGraphicsContext context, final ChartData chartData) throws IOException {

        // Grid and axes are drawn before the curves so the curves are painted over them.
        drawGridLayer(context);
        drawCoordinates(context);

        for (final SampleCurve sampleCurve : chartData.getSampleCurves()) {
            sampleCurveDrawer.drawCurves(context, sampleCurve);
        }

        // The blood pressure curve is optional, and a null value skips it.
        if (chartData.getNibpCurve() != null) {
            bpDrawer.drawBPSamples(context, chartData.getNibpCurve());
        }
    }
}
