/*
 * Carries nothing but an event type and a time; the caller chooses the type, so one class stands
 * for any time mark, such as a start or an end.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** An event that only marks a time (for example the start or the end of an analysis or of chest compressions). */
public class MarkerEvent extends Event {
    private static final long serialVersionUID = 1L;

    public MarkerEvent(EEventType eventType, int timestamp) {
        super(eventType, timestamp);
    }
}
