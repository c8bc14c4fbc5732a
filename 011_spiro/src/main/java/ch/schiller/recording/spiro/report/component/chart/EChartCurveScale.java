/*
 * Named axis scales; each value gives drawing units per axis unit when passed to ReportAxisConfig.
 */
package ch.schiller.recording.spiro.report.component.chart;

public enum EChartCurveScale {
    SCALE_10MMS(10.0f),
    SCALE_10MML(10.0f),
    SCALE_30MML(30.0f),
    SCALE_5MML_S(5.0f);

    private final float value;

    EChartCurveScale(final float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
