/*
 * Holds a shared empty event list and an equality check that accepts null.
 */
package ch.schiller.ecg.data.event;

import java.util.List;

/** Shared event list helpers. */
public final class EventListUtils {

    /** The empty read-only list, for "no events" without null. */
    public static final IEventList EMPTY_EVENTLIST = new ImmutableEventList(List.of());

    private EventListUtils() {
    }

    /** True when both are null, or both hold the same events in the same order. */
    public static boolean equals(IEventList first, IEventList second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Compared through List.equals, so Event.equals decides, and for plain Event and
        // StringEvent that means the same objects.
        return first == second || first.getAllEvents().equals(second.getAllEvents());
    }
}
