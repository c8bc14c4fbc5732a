/*
 * Keeps events sorted by time as they are inserted, so reads never need to sort; every bulk
 * operation goes through add or remove one event at a time.
 */
package ch.schiller.ecg.data.event;

import java.util.ArrayList;
import java.util.Collection;

/** A writable event list. Not thread-safe. */
public class MutableEventList extends AbstractEventList implements IMutableEventList {
    private static final long serialVersionUID = 1L;

    public MutableEventList() {
        super(new ArrayList<>());
    }

    /** A writable copy of the given list. */
    public MutableEventList(IEventList source) {
        this();
        addAll(source);
    }

    @Override
    public void add(Event event) {
        int idx = events.size();
        // Walks back from the end past later events only, so an event with an equal time lands
        // after the existing ones. For example, 500 added to times 100, 500, 900 stops at index 2.
        // Adding in time order takes no steps.
        while (idx > 0 && events.get(idx - 1).getTimestamp() > event.getTimestamp()) {
            idx--;
        }
        events.add(idx, event);
    }

    @Override
    public void addAll(Collection<? extends Event> toAdd) {
        toAdd.forEach(this::add);
    }

    @Override
    public void addAll(IEventList toAdd) {
        addAll(toAdd.getAllEvents());
    }

    @Override
    public boolean remove(Event event) {
        // Matches by Event.equals, which for plain events means the same object.
        return events.remove(event);
    }

    @Override
    public void removeAll(Collection<? extends Event> toRemove) {
        toRemove.forEach(this::remove);
    }

    @Override
    public void removeAll(IEventList toRemove) {
        removeAll(toRemove.getAllEvents());
    }

    @Override
    public IEventList cloneImmutable() {
        return new ImmutableEventList(events);
    }
}
