/*
 * Marks the END_RECORD point; it carries no data beyond the timestamp, and the renderer shows
 * empty detail texts for it.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** The end of a recording; its timestamp is the recording's duration in milliseconds. */
public class EndRecordEvent extends Event {
    private static final long serialVersionUID = 1L;

    public EndRecordEvent(int timestamp) {
        super(EEventType.END_RECORD, timestamp);
    }
}
