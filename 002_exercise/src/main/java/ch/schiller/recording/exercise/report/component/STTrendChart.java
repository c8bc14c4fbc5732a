/*
 * Draws one lead's ST trend chart: optional step-coloured background and grid, axes and title,
 * then the ST amplitude and ST slope curves. Curve plotting is delegated to a SampleCurveDrawer
 * built with this chart's geometry and the base chart's xScale and yScale, so curves and
 * backgrounds map time to x the same way.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.recording.exercise.report.component.chart.ChartSTData;
import ch.schiller.recording.exercise.report.component.chart.ChartStepBackground;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.chart.AbstractReportChart;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurveDrawer;

import java.io.IOException;

/** ST trend charts. */
public class STTrendChart extends AbstractReportChart {

    private final SampleCurveDrawer sampleCurveDrawer;

    public STTrendChart(float absX, float absY, float width, float height, ReportChartConfig chartConfig) {
        super(absX, absY, width, height, chartConfig);
        this.sampleCurveDrawer = new SampleCurveDrawer(absX, absY, width, height, xScale, yScale, chartConfig);
    }

    public void draw(IGraphicsContext context, ChartSTData chartSTData, String signalName) throws IOException {
        // Step backgrounds are drawn only together with the grid, and before it, so the later grid
        // lines paint over the fills.
        if (getChartConfig().isDrawGrid()) {
            drawBackground(context, chartSTData);
            drawGridLayer(context);
        }
        drawCoordinates(context);
        drawTitle(context, signalName);
        // Amplitude is drawn before slope, so where the curves cross the slope curve lies on top.
        sampleCurveDrawer.drawCurves(context, chartSTData.getStAmplitude());
        sampleCurveDrawer.drawCurves(context, chartSTData.getStSlopeCurve());
    }

    private void drawBackground(IGraphicsContext context, ChartSTData chartSTData) throws IOException {

        // Each section fills a full-height rectangle between its start and end time scaled by
        // xScale, e.g. start 60, end 120 and xScale 0.5 cover absX + 30 to absX + 60.
        for (ChartStepBackground chartStepBackground : chartSTData.getBackgroundSections()) {
            context.setNonstrokingColor(chartStepBackground.getStepColor());
            context.moveTo(absX + chartStepBackground.getStartTime() * xScale, absY);
            context.lineTo(absX + chartStepBackground.getStartTime() * xScale, absY + height);
            context.lineTo(absX + chartStepBackground.getEndTime() * xScale, absY + height);
            context.lineTo(absX + chartStepBackground.getEndTime() * xScale, absY);
            context.fill();
        }
    }
}
