/*
 * Declares the read side of a recording's event list: lookups by type, by exact time and by the
 * nearest event in time, plus a writable copy. IMutableEventList adds the changes.
 */
package ch.schiller.ecg.data.event;

import java.util.List;

/**
 * The events of a recording, ordered by time; events at the same time keep the order in which
 * they were added. Lists returned are copies that the caller may change.
 */
public interface IEventList {

    /** All events in time order. */
    List<Event> getAllEvents();

    /** The events of the given types, in time order. */
    List<Event> getEvents(EEventType... types);

    /** The events of the type at exactly the given time. */
    List<Event> getEvents(int timestamp, EEventType type);

    /** The first event of the type, or null. */
    <T extends Event> T getSingleEvent(EEventType type);

    /** The first event of the type strictly after the given time, or null. */
    Event getNextEvent(EEventType type, int timestamp);

    /** The last event of the type strictly before the given time, or null. */
    Event getPreviousEvent(EEventType type, int timestamp);

    int size();

    boolean isEmpty();

    /** A writable copy; changes to it do not reach this list. */
    IMutableEventList cloneMutable();
}
