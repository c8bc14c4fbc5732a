/*
 * Draws an exercise summary chart: optional background bands and grid, the axes, a row of legend
 * captions, then the load, METs and heart-rate sample curves and the automatic and manual
 * blood-pressure samples. The constructor hands the chart's position and the xScale and yScale
 * values set by the base constructor to a SampleCurveDrawer and a BPDrawer, so curves, samples and
 * background bands share one time-to-x mapping. draw paints in layer order, so each later layer
 * lands on top of the earlier ones.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.recording.exercise.report.component.chart.ChartStepBackground;
import ch.schiller.recording.exercise.report.component.chart.ChartSummaryData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.chart.AbstractReportChart;
import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.BPDrawer;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.component.chart.SampleCurveDrawer;

import java.io.IOException;

public class SummaryChart extends AbstractReportChart {

   private final SampleCurveDrawer sampleCurveDrawer;
   private final BPDrawer bpDrawer;

   public SummaryChart(float absX, float absY, float width, float height, ReportChartConfig chartConfig) {
      super(absX, absY, width, height, chartConfig);

      sampleCurveDrawer = new SampleCurveDrawer(absX, absY, width, height, xScale, yScale, chartConfig);
      bpDrawer = new BPDrawer(absX, absY, xScale, yScale);
   }

   public void draw(IGraphicsContext context, ChartSummaryData summaryData) throws IOException {
      // The bands are filled before the grid so the grid lines stay visible over them; with grid
      // drawing off, neither is drawn.
      if (getChartConfig().isDrawGrid()) {
         drawBackground(context, summaryData);
         drawGridLayer(context);
      }

      drawCoordinates(context);

      // Legend entries sit in one row at chart-relative y 102, starting at x 0, 16, 32, 48 and 64
      // with a width of 15, which leaves a 1-unit gap between neighbours.
      drawSampleCurveCaption(context, 0f, 102f, 15f, summaryData.getLoad());
      drawSampleCurveCaption(context, 16f, 102f, 15f, summaryData.getHr());
      drawBPCurveCaption(context, 32f, 102f, 15f, summaryData.getBpAuto());
      drawBPCurveCaption(context, 48f, 102f, 15f, summaryData.getBpMan());
      drawSampleCurveCaption(context, 64f, 102f, 15f, summaryData.getMets());

      // Curves are drawn after the captions, in a different order from the legend; heart rate is
      // painted last, so it covers load and METs where they overlap.
      sampleCurveDrawer.drawCurves(context, summaryData.getLoad());
      sampleCurveDrawer.drawCurves(context, summaryData.getMets());
      sampleCurveDrawer.drawCurves(context, summaryData.getHr());

      // Blood-pressure samples come last so they stay on top of all sample curves.
      bpDrawer.drawBPSamples(context, summaryData.getBpAuto());
      bpDrawer.drawBPSamples(context, summaryData.getBpMan());

   }

   /**
    * With the extended legend on, a short stroke in the curve's dash, width and colour is drawn
    * from x to x + limit - 5 at y + 5.5; for x 16 and limit 15 that is absX + 16 to absX + 26. The
    * caption text is drawn at y + 2 in either case.
    */
   private void drawSampleCurveCaption(IGraphicsContext context, float x, float y, float limit, SampleCurve curve) throws IOException {
      if (chartConfig.isDrawExtendedLegend()) {
         // Saving the state keeps the curve's width and colour from leaking into later drawing
         // once restoreState runs.
         context.storeState();

         if (curve.isDash()) {
            context.setLineDashPattern(new float[] { 3f }, 0f);
         }
         context.setLineWidth(curve.getWidth());
         context.setStrokingColor(curve.getColor());
         context.moveTo(absX + x, absY + y + 5.5f);
         context.lineTo(absX + x + limit - 5, absY + y + 5.5f);
         context.stroke();

         context.restoreState();
         // The dash pattern is reset to solid (an empty array) after the restore, so a dashed
         // legend stroke cannot leave later lines dashed.
         context.setLineDashPattern(new float[0], 0f);
      }

      drawCaption(context, x, y + 2f, limit, curve);
   }

   private void drawBPCurveCaption(IGraphicsContext context, float x, float y, float limit, BPCurve curve) throws IOException {
      if (chartConfig.isDrawExtendedLegend()) {
         // The blood-pressure sample line starts 1 unit further right than the sample-curve stroke
         // and is drawn by bpDrawer, so it matches the style used for the plotted blood-pressure
         // samples.
         bpDrawer.drawBPLine(context, absX + x + 1f, absY + y + 5.5f, absX + x + limit - 5, absY + y + 5.5f, curve);
      }

      drawCaption(context, x, y + 2f, limit, curve);
   }

   /**
    * Each section is filled as a rectangle over the full chart height, from startTime * xScale to
    * endTime * xScale; for start 60, end 180 and xScale 0.5 it spans absX + 30 to absX + 90. An
    * empty list draws nothing, and the last fill colour stays set afterwards.
    */
   private void drawBackground(IGraphicsContext context, ChartSummaryData summaryData) throws IOException {

      for (ChartStepBackground chartStepBackground : summaryData.getBackgroundSections()) {
         context.setNonstrokingColor(chartStepBackground.getStepColor());

         context.moveTo(absX + (chartStepBackground.getStartTime() * xScale), absY);
         context.lineTo(absX + (chartStepBackground.getStartTime() * xScale), absY + height);
         context.lineTo(absX + (chartStepBackground.getEndTime() * xScale), absY + height);
         context.lineTo(absX + (chartStepBackground.getEndTime() * xScale), absY);

         context.fill();
      }

   }

}
