/*
 * Holds one systolic and one diastolic value, either of which may be null. BPDrawer skips readings
 * that lack either value.
 */
package ch.schiller.reporting.component.chart;

/** One blood pressure reading in mmHg. */
public final class BPSample {

    private final Integer systolic;
    private final Integer diastolic;

    public BPSample(Integer systolic, Integer diastolic) {
        this.systolic = systolic;
        this.diastolic = diastolic;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public Integer getDiastolic() {
        return diastolic;
    }
}
