/*
 * Draws the trend chart of a summary section: an optional grid, the axes, then the heart-rate
 * curve and the automatic and manual blood pressure points, each with a caption along the top.
 * Both drawers get the chart position and the xScale and yScale set up by the base chart, so every
 * layer shares one mapping from data values to page coordinates.
 */
package ch.schiller.recording.rhythmecg.report.component;

import ch.schiller.recording.rhythmecg.report.component.chart.ChartData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.chart.AbstractReportChart;
import ch.schiller.reporting.component.chart.BPDrawer;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurveDrawer;

import java.io.IOException;

/**
 * Renders the summary chart.
 */
public class SummaryChart extends AbstractReportChart {

    private final SampleCurveDrawer sampleCurveDrawer;
    private final BPDrawer bpDrawer;

    public SummaryChart(final float absX, final float absY, final float width, final float height,
                        final ReportChartConfig chartConfig) {
        super(absX, absY, width, height, chartConfig);
        // Built after the super call, which supplies the inherited xScale and yScale the drawers
        // use to map values.
        this.sampleCurveDrawer =
                new SampleCurveDrawer(absX, absY, width, height, xScale, yScale, chartConfig);
        this.bpDrawer = new BPDrawer(absX, absY, xScale, yScale);
    }

    public void draw(final IGraphicsContext context, final ChartData chartData) throws IOException {
        if (chartConfig.isDrawGrid()) {
            drawGridLayer(context);
        }

        drawCoordinates(context);

        drawCaption(context, 0.0f, 139.0f, 13.0f, chartData.getHr());
        sampleCurveDrawer.drawCurves(context, chartData.getHr());

        // Blood pressure captions and points are drawn only when readings exist; the manual
        // caption keeps its slot at offset 28 even when no automatic caption is drawn.
        if (!chartData.getBpAuto().getSamples().isEmpty()) {
            drawCaption(context, 13.0f, 139.0f, 15.0f, chartData.getBpAuto());
            bpDrawer.drawBPSamples(context, chartData.getBpAuto());
        }

        if (!chartData.getBpMan().getSamples().isEmpty()) {
            drawCaption(context, 28.0f, 139.0f, 15.0f, chartData.getBpMan());
            bpDrawer.drawBPSamples(context, chartData.getBpMan());
        }
    }

}
