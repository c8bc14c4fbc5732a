/*
 * Records a LACTATE event whose value is kept as a short count of tenths of mmol/l, so 23 stands
 * for 2.3 mmol/l. Equality and the hash use the timestamp, the value and the description, so two
 * samples at the same time with the same value and note compare equal.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A blood lactate value taken during an exercise test, in tenths of mmol/l; -1 marks a sample taken whose value is
 * not entered yet.
 */
public class LactateEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short lactate;
    private final String description;

    public LactateEvent(int timestamp, short lactate, String description) {
        super(EEventType.LACTATE, timestamp);
        this.lactate = lactate;
        this.description = description;
    }

    /** The value in tenths of mmol/l, or -1. */
    public short getLactateMeasurement() {
        return lactate;
    }

    /** The value in mmol/l (one decimal); for a missing value -0.1. */
    public BigDecimal getConvertedLactateMeasurement() {
        // BigDecimal.valueOf(unscaled, 1) moves the decimal point one place to the left without
        // rounding: 23 gives 2.3 and 150 gives 15.0.
        return BigDecimal.valueOf(lactate, 1);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LactateEvent)) {
            return false;
        }
        LactateEvent other = (LactateEvent) obj;
        return getTimestamp() == other.getTimestamp() && lactate == other.lactate
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal events hash alike.
        return Objects.hash(getTimestamp(), lactate, description);
    }
}
