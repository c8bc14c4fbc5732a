/*
 * Holds one blood pressure reading; the event type passed in decides whether it counts as manual
 * or device-made. The values stay raw ints, with -1 for a missing value, and getBPDisplayString
 * turns them into the text that the renderer and toString show, replacing any pressure that is not
 * positive by "--". shiftBy copies the reading to another time. Equality compares the type, the
 * time and every value, so a manual reading and a device reading with the same numbers are not
 * equal.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

import java.util.Objects;

/**
 * A non-invasive blood pressure measurement, entered by hand (MANUAL_NIBP) or taken by a device (DEVICE_NIBP).
 * Pressures are in mmHg and the heart rate in beats per minute; -1 marks a value that was not measured.
 */
public class NIBPEvent extends Event {
    private static final long serialVersionUID = 1L;

    /** The value of a missing measurement. */
    public static final int NO_VALUE = -1;

    private final int systolic;
    private final int mean;
    private final int diastolic;
    private final int heartrate;
    private final String description;

    /**
     * The type is not checked, so any EEventType is accepted as given.
     */
    public NIBPEvent(EEventType eventType, int timestamp, int systolic, int mean, int diastolic, int heartrate,
            String description) {
        super(eventType, timestamp);
        this.systolic = systolic;
        this.mean = mean;
        this.diastolic = diastolic;
        this.heartrate = heartrate;
        this.description = description;
    }

    public int getSystolic() {
        return systolic;
    }

    /** The mean pressure; if it was not measured, -1. */
    public int getMean() {
        return mean;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public String getDescription() {
        return description;
    }

    /** The pressures as "systolic/diastolic" with the mean in brackets if it was measured, for example "120/80 (93)". */
    public String getBPDisplayString() {
        return getBPDisplayString(true);
    }

    /**
     * The pressures as "systolic/diastolic", for example "120/80", with the mean in brackets if asked for and measured;
     * a missing pressure shows as "--".
     */
    public String getBPDisplayString(boolean withMean) {
        // Example: systolic 120 and diastolic -1 give "120/--"; a pressure of zero is also treated
        // as missing, since value() tests for more than 0.
        String text = value(systolic) + "/" + value(diastolic);
        // The mean is added only when it is asked for and positive; with a mean of -1 the text
        // stays "120/80" even when withMean is true.
        if (withMean && mean > 0) {
            text += " (" + mean + ")";
        }
        return text;
    }

    private static String value(int pressure) {
        return pressure > 0 ? String.valueOf(pressure) : "--";
    }

    /** The same measurement at a time the given milliseconds later. */
    public NIBPEvent shiftBy(int millis) {
        // Returns a new event and leaves this one unchanged, carrying over the type, the values
        // and the description. A negative millis moves the reading earlier; for example, a
        // timestamp of 5000 shifted by 2000 gives 7000.
        return new NIBPEvent(getEventType(), getTimestamp() + millis, systolic, mean, diastolic, heartrate, description);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NIBPEvent)) {
            return false;
        }
        NIBPEvent other = (NIBPEvent) obj;
        return getEventType() == other.getEventType() && getTimestamp() == other.getTimestamp()
                && systolic == other.systolic && mean == other.mean && diastolic == other.diastolic
                && heartrate == other.heartrate && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal readings hash alike.
        return Objects.hash(getEventType(), getTimestamp(), systolic, mean, diastolic, heartrate, description);
    }

    @Override
    public String toString() {
        // Appends the display string with the mean, so the text ends in, for example, "120/80
        // (93)".
        return super.toString() + " " + getBPDisplayString(true);
    }
}
