/*
 * Wraps one event list and is the base of the exercise and rescue edit classes, which the data
 * keeps in maps by edit time.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;

import java.io.Serializable;

/** An edit of a recording's events: the event list as it was after the edit. */
public class EventListRevision implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IEventList eventList;

    public EventListRevision(IEventList eventList) {
        // Null becomes the empty list, so getEventList never returns null.
        this.eventList = eventList == null ? EventListUtils.EMPTY_EVENTLIST : eventList;
    }

    public IEventList getEventList() {
        return eventList;
    }
}
