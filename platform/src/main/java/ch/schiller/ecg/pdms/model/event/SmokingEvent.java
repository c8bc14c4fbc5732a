/*
 * Records a SMOKING event. The year values are kept as short counts of tenths and returned
 * unscaled as double, so callers divide by the resolution themselves. The renderer shows only the
 * cigarettes a day, as "n /d".
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/**
 * The patient's smoking history: years since stopping, years of smoking (both in tenths of a year, see
 * {@link #getSmokingResolution()}) and cigarettes a day.
 */
public class SmokingEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short smokingHistory;
    private final short smokingYears;
    private final short cigarettesPerDay;

    public SmokingEvent(int timestamp, short smokingHistory, short smokingYears, short cigarettesPerDay) {
        super(EEventType.SMOKING, timestamp);
        this.smokingHistory = smokingHistory;
        this.smokingYears = smokingYears;
        this.cigarettesPerDay = cigarettesPerDay;
    }

    /** The years since the patient stopped smoking, at {@link #getSmokingResolution()}. */
    public double getSmokingHistory() {
        // Example: a stored 125 returns 125.0, which at DECI means 12.5 years; the value is not
        // divided here.
        return smokingHistory;
    }

    /** The years the patient smoked, at {@link #getSmokingResolution()}. */
    public double getSmokingYears() {
        return smokingYears;
    }

    /** The resolution of the year values: tenths of a year. */
    public EResolution getSmokingResolution() {
        // A constant, the same for every instance.
        return EResolution.DECI;
    }

    public int getCigarettesPerDay() {
        return cigarettesPerDay;
    }
}
