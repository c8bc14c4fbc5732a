/*
 * Adds changes to the event list while it stays in time order; events at one time keep their
 * insertion order because add places a new event after them.
 */
package ch.schiller.ecg.data.event;

import java.util.Collection;

/** An event list that can be changed; it stays in time order. */
public interface IMutableEventList extends IEventList {

    /** Inserts the event after all events at the same or an earlier time. */
    void add(Event event);

    void addAll(Collection<? extends Event> events);

    void addAll(IEventList events);

    /** Removes the event; false if the list does not hold it (or it is null). */
    boolean remove(Event event);

    void removeAll(Collection<? extends Event> events);

    void removeAll(IEventList events);

    /** A read-only copy; later changes to this list do not reach it. */
    IEventList cloneImmutable();
}
