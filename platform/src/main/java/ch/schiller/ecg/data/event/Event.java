/*
 * Holds one event as a non-null type and a millisecond offset from the recording start; subclasses
 * add a payload. Equality is Object's identity, so two events with the same type and time are
 * still different list entries.
 */
package ch.schiller.ecg.data.event;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something that happened during a recording, at a time in milliseconds from the recording start.
 * Events are immutable; an edit replaces the event in a copy of the list.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EEventType eventType;
    private final int timestamp;

    public Event(EEventType eventType, int timestamp) {
        this.eventType = Objects.requireNonNull(eventType, "eventType");
        // Not checked; any int is accepted, negative ones included.
        this.timestamp = timestamp;
    }

    public EEventType getEventType() {
        return eventType;
    }

    /** Milliseconds from the start of the recording. */
    public int getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return eventType + "@" + timestamp;
    }
}
