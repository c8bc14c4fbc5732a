package ch.schiller.recording.spiro.chart;

/**
 * Selects which spirometry curve a chart shows.
 */
public enum ESpirometryChartType {

    /**
     * Flow-Volume loop.
     */
    FV,

    /**
     * Volume-Time curve.
     */
    VT
}
