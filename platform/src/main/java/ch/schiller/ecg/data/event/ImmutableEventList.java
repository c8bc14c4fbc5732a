/*
 * Keeps its own copy of the given events, so later changes to the source list, for example by a
 * MutableEventList, do not show through.
 */
package ch.schiller.ecg.data.event;

import java.util.ArrayList;
import java.util.List;

/** A read-only event list, made by {@link IMutableEventList#cloneImmutable()}. */
final class ImmutableEventList extends AbstractEventList {
    private static final long serialVersionUID = 1L;

    ImmutableEventList(List<Event> events) {
        super(new ArrayList<>(events));
    }
}
