/*
 * Immutable pair of axis configurations. Chart code reads the x axis for horizontal placement and
 * the y axis for vertical placement.
 */
package ch.schiller.recording.spiro.report.component.chart;

public final class ReportChartConfig {

    private final ReportAxisConfig xAxis;
    private final ReportAxisConfig yAxis;

    public ReportChartConfig(final ReportAxisConfig xAxis, final ReportAxisConfig yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public ReportAxisConfig getXAxis() {
        return xAxis;
    }

    public ReportAxisConfig getYAxis() {
        return yAxis;
    }
}
