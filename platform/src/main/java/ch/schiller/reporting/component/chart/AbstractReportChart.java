/*
 * Provides the shared parts of trend charts: a grid, axes with value and time labels, captions and
 * a title, all in millimetres from an absolute origin. The constructor derives millimetres per
 * millisecond and per value unit from the chart config. Subclasses and the curve drawers use these
 * scales to place data, so both must be built from the same config. Each draw method sets its own
 * colour, width and cap style, and the text methods reset the fill to black.
 */
package ch.schiller.reporting.component.chart;

import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.time.format.DateTimeFormatter;

/**
 * A chart of trends over the time of a recording, placed at an absolute position in millimetres. Time
 * (milliseconds) runs along x, values (in the resolution of the curves) along y.
 */
public abstract class AbstractReportChart {

    private static final int[] MINUTE_STEPS = {1, 2, 5, 10, 15, 30, 60, 120};
    private static final Color GRID = new Color(200, 200, 200);

    protected final float absX;
    protected final float absY;
    protected final float width;
    protected final float height;
    /** Millimetres per millisecond. */
    protected final float xScale;
    /** Millimetres per value unit. */
    protected final float yScale;
    protected final ReportChartConfig chartConfig;

    protected AbstractReportChart(float absX, float absY, float width, float height, ReportChartConfig chartConfig) {
        this.absX = absX;
        this.absY = absY;
        this.width = width;
        this.height = height;
        this.chartConfig = chartConfig;
        // Both divisors are at least 1, so an end time of 0 or an empty value range gives finite
        // scales. For example, a width of 200 over 3,600,000 ms gives about 0.0000556 mm per ms.
        this.xScale = width / Math.max(1, chartConfig.getEndTime());
        this.yScale = height / Math.max(1, chartConfig.getMaxMeas() - chartConfig.getMinMeas());
    }

    public ReportChartConfig getChartConfig() {
        return chartConfig;
    }

    /** Thin lines at every time step and every value tick. */
    protected void drawGridLayer(IGraphicsContext context) throws IOException {
        context.setStrokingColor(GRID);
        context.setLineWidth(0.25f);
        context.setLineCapStyle(0);
        long step = timeStep();
        // Starts at one step, not at 0, because the axis itself is drawn at time 0.
        for (long t = step; t < chartConfig.getEndTime(); t += step) {
            context.moveTo(absX + t * xScale, absY);
            context.lineTo(absX + t * xScale, absY + height);
        }
        int ticks = chartConfig.getVerticalTicks();
        // Starts at 1 because the bottom line is the time axis.
        for (int i = 1; i <= ticks; i++) {
            context.moveTo(absX, absY + height * i / ticks);
            context.lineTo(absX + width, absY + height * i / ticks);
        }
        // All grid segments go into one path and are stroked together.
        context.stroke();
    }

    /** The axes with the values at the ticks and the times at the time steps. */
    protected void drawCoordinates(IGraphicsContext context) throws IOException {
        context.setStrokingColor(Color.BLACK);
        context.setLineWidth(chartConfig.getAxisLineWidth());
        context.setLineCapStyle(0);
        context.moveTo(absX, absY + height);
        context.lineTo(absX, absY);
        context.lineTo(absX + width, absY);
        int ticks = chartConfig.getVerticalTicks();
        for (int i = 0; i <= ticks; i++) {
            context.moveTo(absX - 1f, absY + height * i / ticks);
            context.lineTo(absX, absY + height * i / ticks);
        }
        long step = timeStep();
        // Includes the end time when it falls exactly on a step, so the last mark and label can
        // sit at the right edge.
        for (long t = 0; t <= chartConfig.getEndTime(); t += step) {
            context.moveTo(absX + t * xScale, absY);
            context.lineTo(absX + t * xScale, absY - 1f);
        }
        context.stroke();
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setFont(EFontType.PLAIN, 6);
        int range = chartConfig.getMaxMeas() - chartConfig.getMinMeas();
        // Labels are rounded from the exact share of the range. For example, 0 to 200 with 10
        // ticks gives 0, 20, …, 200, and a range of 7 with 3 ticks gives 0, 2, 5, 7.
        for (int i = 0; i <= ticks; i++) {
            context.setTextMatrix(absX - 1.5f, absY + height * i / ticks - 0.8f);
            context.showText(String.valueOf(Math.round(chartConfig.getMinMeas() + (double) range * i / ticks)), EReportAlign.RIGHT);
        }
        for (long t = 0; t <= chartConfig.getEndTime(); t += step) {
            context.setTextMatrix(absX + t * xScale, absY - 3.5f);
            context.showText(timeLabel(t), EReportAlign.CENTER);
        }
        context.endText();
    }

    /** The time of day with a start time, otherwise the minutes from the start. */
    private String timeLabel(long millis) {
        if (chartConfig.getStartTime() != null) {
            // The offset in milliseconds is added as nanoseconds to the start time, then formatted
            // as hours and minutes.
            return DateTimeFormatter.ofPattern("HH:mm").format(chartConfig.getStartTime().plusNanos(millis * 1_000_000L));
        }
        // Truncates to whole minutes, so 90,000 ms gives "1".
        return String.valueOf(millis / 60_000);
    }

    /** Whole minutes between time marks, at most ten marks. */
    private long timeStep() {
        // Takes the first step that leaves at most ten intervals. For example, a 45-minute
        // recording gives 45 for 1 min, 22 for 2 min and 9 for 5 min, so the step is 5 minutes.
        for (int minutes : MINUTE_STEPS) {
            if (chartConfig.getEndTime() / (minutes * 60_000L) <= 10) {
                return minutes * 60_000L;
            }
        }
        // Past 20 hours no listed step fits, so the end time is split into ten parts plus one
        // millisecond; this step is not whole minutes.
        return chartConfig.getEndTime() / 10L + 1;
    }

    /** Name and unit of a curve in its colour, at x and y from the chart origin, cut to the width limit. */
    protected void drawCaption(IGraphicsContext context, float x, float y, float limit, ICurveLabel label) throws IOException {
        // A null label draws nothing; a null name or unit is shown as empty text.
        if (label == null) {
            return;
        }
        context.beginText();
        context.setNonstrokingColor(label.getColor());
        context.setFont(EFontType.BOLD, 6);
        context.setTextMatrix(absX + x, absY + y);
        context.showText(label.getName() == null ? "" : label.getName(), EReportAlign.LEFT, limit, "");
        context.setFont(EFontType.PLAIN, 6);
        // The unit sits 2.4 mm below the name, and both are cut to the same limit.
        context.setTextMatrix(absX + x, absY + y - 2.4f);
        context.showText(label.getUnit() == null ? "" : label.getUnit(), EReportAlign.LEFT, limit, "");
        context.endText();
        context.setNonstrokingColor(Color.BLACK);
    }

    /** The title inside the upper left corner. */
    protected void drawTitle(IGraphicsContext context, String title) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setFont(EFontType.BOLD, 7);
        context.setTextMatrix(absX + 1f, absY + height - 3f);
        // The title is cut so that it keeps 1 mm clear of each side.
        context.showText(title, width - 2f);
        context.endText();
    }
}
