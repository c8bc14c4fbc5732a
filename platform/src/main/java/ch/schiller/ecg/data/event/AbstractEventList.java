/*
 * Answers the IEventList queries by linear scans over one time-ordered list that subclasses fill.
 * The next and previous lookups rely on that order, since the first hit of each scan is then the
 * nearest match. Queries return new lists, and cloneMutable starts a MutableEventList with the
 * same events.
 */
package ch.schiller.ecg.data.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The queries of {@link IEventList} over a time-ordered list. */
abstract class AbstractEventList implements IEventList, Serializable {
    private static final long serialVersionUID = 1L;

    /** In time order, ties in insertion order. */
    protected final List<Event> events;

    AbstractEventList(List<Event> events) {
        this.events = events;
    }

    @Override
    public List<Event> getAllEvents() {
        // A new list on each call, so callers may change it without touching this one.
        return new ArrayList<>(events);
    }

    @Override
    public List<Event> getEvents(EEventType... types) {
        // With no types given nothing matches, and the result is empty.
        List<EEventType> wanted = Arrays.asList(types);
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (wanted.contains(event.getEventType())) {
                result.add(event);
            }
        }
        return result;
    }

    @Override
    public List<Event> getEvents(int timestamp, EEventType type) {
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event.getTimestamp() == timestamp && event.getEventType() == type) {
                result.add(event);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> T getSingleEvent(EEventType type) {
        for (Event event : events) {
            if (event.getEventType() == type) {
                // Returns the first event of the type. The cast is unchecked, so asking for the
                // wrong subclass fails with ClassCastException where the caller uses the result.
                return (T) event;
            }
        }
        return null;
    }

    @Override
    public Event getNextEvent(EEventType type, int timestamp) {
        for (Event event : events) {
            // Strictly later: an event at exactly the timestamp is skipped, and among ties the
            // event inserted first wins.
            if (event.getEventType() == type && event.getTimestamp() > timestamp) {
                return event;
            }
        }
        return null;
    }

    @Override
    public Event getPreviousEvent(EEventType type, int timestamp) {
        // Walking backwards returns the latest event strictly before the timestamp, and among ties
        // the one inserted last.
        for (int idx = events.size() - 1; idx >= 0; idx--) {
            Event event = events.get(idx);
            if (event.getEventType() == type && event.getTimestamp() < timestamp) {
                return event;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return events.size();
    }

    @Override
    public boolean isEmpty() {
        return events.isEmpty();
    }

    @Override
    public IMutableEventList cloneMutable() {
        MutableEventList copy = new MutableEventList();
        // The same Event objects go into the copy, so a change to an event shows in both lists.
        copy.events.addAll(events);
        return copy;
    }

    @Override
    public String toString() {
        return events.toString();
    }
}
