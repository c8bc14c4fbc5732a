/*
 * Tests event lists: ordering by time with ties kept in insertion order, filtering by type and
 * time, and strictly-before/after navigation. It also checks that mutable and immutable copies do
 * not affect each other, and that newer event types link to their deprecated predecessor.
 */
package ch.schiller.ecg.data.event;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static ch.schiller.ecg.data.event.EEventType.*;
import static org.junit.jupiter.api.Assertions.*;

class EventListTest {

    /**
     * START and NOTE share time 1000, which makes the tie order testable.
     */
    private static final Event START = new Event(RESUSCITATION_START, 1000);
    private static final Event END = new Event(RESUSCITATION_END, 5000);
    private static final Event NOTE = new StringEvent(MANUAL, 1000, "note");
    private static final Event START2 = new Event(RESUSCITATION_START, 8000);

    /**
     * The events are added out of time order so that sorting is exercised; every call builds a
     * fresh list, so one test's removals never reach another.
     */
    private static IMutableEventList list() {
        IMutableEventList list = new MutableEventList();
        list.addAll(List.of(START2, END, START, NOTE));
        return list;
    }

    @Test
    void keepsTimeOrderAndInsertionOrderOnTies() {
        // START precedes NOTE at 1000 only because it was added first.
        assertEquals(List.of(START, NOTE, END, START2), list().getAllEvents());
        assertEquals(List.of(START, START2), list().getEvents(RESUSCITATION_START));
        assertEquals(List.of(START, END, START2), list().getEvents(RESUSCITATION_START, RESUSCITATION_END));
        // The time filter matches the exact time together with the type, so START at 1000 is left
        // out.
        assertEquals(List.of(NOTE), list().getEvents(1000, MANUAL));
    }

    @Test
    void navigatesStrictlyBeforeAndAfter() {
        IEventList list = list().cloneImmutable();
        // Navigation is strict: asked after 1000, the next start is START2 and never START itself.
        // Asked before 1000, the previous start is null.
        assertSame(START2, list.getNextEvent(RESUSCITATION_START, 1000));
        assertSame(END, list.getNextEvent(RESUSCITATION_END, 1000));
        assertNull(list.getNextEvent(RESUSCITATION_END, 5000));
        assertSame(START, list.getPreviousEvent(RESUSCITATION_START, 8000));
        assertNull(list.getPreviousEvent(RESUSCITATION_START, 1000));
        // getSingleEvent returns the first of several matching events, and null for a type that is
        // absent.
        assertSame(START, list.getSingleEvent(RESUSCITATION_START));
        assertNull(list.getSingleEvent(BORG));
    }

    @Test
    void copiesAreIndependent() {
        IMutableEventList mutable = list();
        IEventList frozen = mutable.cloneImmutable();
        IMutableEventList edited = frozen.cloneMutable();
        assertTrue(edited.remove(NOTE));
        // Removing from the source after freezing, and from the copy made from the frozen list,
        // must leave the frozen list at 4 events.
        mutable.remove(START);
        assertEquals(4, frozen.size());
        assertEquals(3, edited.size());
        // EventListUtils.equals compares contents, so the frozen list equals a freshly built one.
        assertTrue(EventListUtils.equals(frozen, list()));
        assertFalse(EventListUtils.equals(frozen, edited));
        assertTrue(EventListUtils.EMPTY_EVENTLIST.isEmpty());
    }

    @Test
    void predecessorsChainToOlderTypes() {
        // Only the newer types have a predecessor; the deprecated type ends the chain with an
        // empty Optional.
        assertEquals(Optional.of(REFERENCE_DEPRECATED), REFERENCE.getPredecessor());
        assertEquals(Optional.of(TECHNICAL_ALARM_DEPRECATED), TECHNICAL_ALARM.getPredecessor());
        assertEquals(Optional.empty(), REFERENCE_DEPRECATED.getPredecessor());
    }
}
