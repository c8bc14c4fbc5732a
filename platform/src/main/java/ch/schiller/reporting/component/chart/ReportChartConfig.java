/*
 * Describes the value and time axes of a chart and derives how many ticks divide the value axis.
 * The constructor fixes the ranges, grid flag and axis width. The legend style, start time and
 * tick count can be changed afterwards. AbstractReportChart reads all of them to scale and label
 * the chart.
 */
package ch.schiller.reporting.component.chart;

import java.time.ZonedDateTime;

/**
 * The axes of a chart: time from 0 to the end time in milliseconds, values from minMeas to maxMeas in
 * the resolution of the curves; whether a grid is drawn, the axis line width and the legend style.
 */
public final class ReportChartConfig {

    private static final int[] STEPS = {1, 2, 5, 10, 20, 25, 50, 100, 200, 500, 1000};

    private final int endTime;
    private final int minMeas;
    private final int maxMeas;
    private final boolean drawGrid;
    private final float axisLineWidth;
    /**
     * These three fields are left out of the constructor and can be set later.
     */
    private boolean drawExtendedLegend;
    private ZonedDateTime startTime;
    private int verticalTicks;

    public ReportChartConfig(int endTime, int minMeas, int maxMeas, boolean drawGrid, float axisLineWidth) {
        this.endTime = endTime;
        this.minMeas = minMeas;
        this.maxMeas = maxMeas;
        this.drawGrid = drawGrid;
        this.axisLineWidth = axisLineWidth;
        // The range is at least 1, so equal or reversed limits still give one tick.
        int range = Math.max(1, maxMeas - minMeas);
        int step = STEPS[STEPS.length - 1];
        // Picks the smallest listed step that leaves at most ten divisions. For example, a range
        // of 200 gives 200, 100, 40, 20 and then 10 at a step of 20, so there are 10 ticks; a
        // range of 7 gives step 1 and 7 ticks.
        for (int candidate : STEPS) {
            if (range / candidate <= 10) {
                step = candidate;
                break;
            }
        }
        // If no step fits (a range above 11,000), the step stays 1000 and there may be more than
        // ten ticks.
        this.verticalTicks = Math.max(1, range / step);
    }

    public int getEndTime() {
        return endTime;
    }

    public int getMinMeas() {
        return minMeas;
    }

    public int getMaxMeas() {
        return maxMeas;
    }

    public boolean isDrawGrid() {
        return drawGrid;
    }

    /** Axis line width in points. */
    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /** True when each caption also shows a sample of its line. */
    public boolean isDrawExtendedLegend() {
        return drawExtendedLegend;
    }

    public void setDrawExtendedLegend(boolean drawExtendedLegend) {
        this.drawExtendedLegend = drawExtendedLegend;
    }

    /** The start of the recording: with it the time axis shows the time of day, otherwise minutes. */
    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    /** The number of steps the value axis is divided into. */
    public int getVerticalTicks() {
        return verticalTicks;
    }

    public void setVerticalTicks(int verticalTicks) {
        // Kept at least 1 because the chart divides its height by this count.
        this.verticalTicks = Math.max(1, verticalTicks);
    }
}
