package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.pdms.model.event.rescue.DefiElectrodeConnectedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.MarkerEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EElectrodeType;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Auto create missing start and end events of the cycles in an event list.
 */
public class CCCycleEventListMigrator
{
    /**
     * Constructor
     */
    public CCCycleEventListMigrator()
    {
    }

    /**
     * Transform the supplied EventList and add all missing events if necessary.
     *
     * @param eventList the event list to check
     * @return A new immutable event list with the corrected events
     */
    public IEventList addMissingEvents(final IEventList eventList)
    {
        // remove non necessary end cycle events at time zero
        IMutableEventList mutableList = eventList.cloneMutable();
        // Stray end events at time zero are dropped before the start events are fixed. Otherwise
        // fixStartCycle would pair them with a new start at 0, creating a zero-length cycle.
        removeSingleEndCycleEventsAtTimeZero(mutableList, EEventType.ELECTRODES_FAILURE_START, EEventType.ELECTRODES_FAILURE_END);
        removeSingleEndCycleEventsAtTimeZero(mutableList, EEventType.DEFI_ELECTRODE_CONNECTED, EEventType.DEFI_ELECTRODE_DISCONNECTED);
        removeSingleEndCycleEventsAtTimeZero(mutableList, EEventType.ANALYSIS_START, EEventType.ANALYSIS_END);

        // Each event type pair is handled on its own, so the order of the pairs does not change
        // the result.
        removeSingleEndCycleEventsAtTimeZero(mutableList, EEventType.START_CC, EEventType.END_CC);
        removeSingleEndCycleEventsAtTimeZero(mutableList, EEventType.RESUSCITATION_START, EEventType.RESUSCITATION_END);

  
        // ensure start of each cycle event
        fixStartCycle(mutableList, EEventType.ELECTRODES_FAILURE_START, EEventType.ELECTRODES_FAILURE_END,
            () -> new MarkerEvent(EEventType.ELECTRODES_FAILURE_START, 0));
        
        // ensure end of each cycle event
        fixEndCycle(mutableList, EEventType.ELECTRODES_FAILURE_START, EEventType.ELECTRODES_FAILURE_END,
            timestamp -> new MarkerEvent(EEventType.ELECTRODES_FAILURE_END, timestamp));


        // ensure start of each cycle event
        fixStartCycle(mutableList, EEventType.DEFI_ELECTRODE_CONNECTED, EEventType.DEFI_ELECTRODE_DISCONNECTED, 
            () -> new DefiElectrodeConnectedEvent(0, EElectrodeType.Undefined));
        
        // ensure end of each cycle event
        fixEndCycle(mutableList, EEventType.DEFI_ELECTRODE_CONNECTED, EEventType.DEFI_ELECTRODE_DISCONNECTED,
            timestamp -> new MarkerEvent(EEventType.DEFI_ELECTRODE_DISCONNECTED, timestamp));


        // ensure start of each cycle event
        fixStartCycle(mutableList, EEventType.ANALYSIS_START, EEventType.ANALYSIS_END,
            () -> new MarkerEvent(EEventType.ANALYSIS_START, 0));
        
        // ensure end of each cycle event
        fixEndCycle(mutableList, EEventType.ANALYSIS_START, EEventType.ANALYSIS_END,
            timestamp -> new MarkerEvent(EEventType.ANALYSIS_END, timestamp));

        
        // ensure start of each cycle event
        fixStartCycle(mutableList, EEventType.START_CC, EEventType.END_CC,
            () -> new MarkerEvent(EEventType.START_CC, 0));

        // ensure end of each cycle event
        fixEndCycle(mutableList, EEventType.START_CC, EEventType.END_CC,
            timestamp -> new EndCCEvent(EEventType.END_CC, timestamp, (short)-1, (short)-1, (short)-1));


        // ensure start of each cycle event
        fixStartCycle(mutableList, EEventType.RESUSCITATION_START, EEventType.RESUSCITATION_END,
            () -> new MarkerEvent(EEventType.RESUSCITATION_START, 0));

        // ensure end of each cycle event
        fixEndCycle(mutableList, EEventType.RESUSCITATION_START, EEventType.RESUSCITATION_END,
            timestamp -> new MarkerEvent(EEventType.RESUSCITATION_END, timestamp));


        return mutableList.cloneImmutable();
    }

    /**
     * Remove a single end cycle event at time zero if there is no start cycle event at time zero
     * @param eventsToFix
     * @param startType
     * @param endType
     */
    private void removeSingleEndCycleEventsAtTimeZero(final IMutableEventList eventsToFix, final EEventType startType,
        final EEventType endType)
    {
        // Only events at timestamp 0 are considered. If two or more end events sit at zero, all of
        // them are kept.
        List<Event> startEventsAtZero = eventsToFix.getEvents(0, startType);
        List<Event> endEventsAtZero = eventsToFix.getEvents(0, endType);

        // if we have just one end event and there is no matching start event
        // then the end event must be removed
        if (endEventsAtZero.size() == 1 && startEventsAtZero.isEmpty())
        {
            eventsToFix.remove(endEventsAtZero.get(0));
        }
    }

    /**
     * Insert a start event before the first end event if the start event is missing
     * @param eventsToFix
     * @param startType
     * @param endType
     * @param startEventSupplier
     */
    private void fixStartCycle(final IMutableEventList eventsToFix, final EEventType startType,
        final EEventType endType, final Supplier<Event> startEventSupplier)
    {
        // Only the first event of either type decides the outcome. If a start comes first, nothing
        // is inserted. At most one start is inserted, before the first end, and later unmatched
        // ends stay as they are.
        for(Event event: eventsToFix.getAllEvents())
        {
            if (event.getEventType() == startType)
            {
                // start cycle event found, nothing to do here
                return;
            }

            if (event.getEventType() == endType)
            {
                // start cycle event has to be inserted before the end cycle event
                List<Event> events = eventsToFix.getAllEvents();
                // The list is cleared and rebuilt so that the new start event sits directly before
                // the end event in list order. The new start carries timestamp 0.
                eventsToFix.removeAll(eventsToFix);
                int idx = events.indexOf(event);
                events.add(idx, startEventSupplier.get());
                eventsToFix.addAll(events);
                return;
            }
        }
    }

    /**
     * Add an end event before the end record event if the event list contains a start event but no matching end event
     * @param eventsToFix
     * @param startType
     * @param endType
     * @param endEventFunction
     */
    private void fixEndCycle(final IMutableEventList eventsToFix, final EEventType startType,
        final EEventType endType, final Function<Integer, Event> endEventFunction)
    {
        // cycleOngoing reflects the last start or end seen. An unmatched start followed by an end
        // counts as closed.
        boolean cycleOngoing = false;
        Event endEvent = null;
        for(Event event: eventsToFix.getAllEvents())
        {
            if (event.getEventType() == startType)
            {
                cycleOngoing = true;
                continue;
            }
            
            if (event.getEventType() == endType)
            {
                cycleOngoing = false;
                continue;
            }

            // end record event found
            if (event.getEventType() == EEventType.END_RECORD)
            {
                // The last END_RECORD in the list is the one used.
                endEvent = event;
            }
        }

        // The end event is only added when the list ends inside a cycle and has an END_RECORD. At
        // most one end event is added, with the END_RECORD timestamp.
        if (cycleOngoing && endEvent != null)
        {
            // END_RECORD is removed and added back after the new end event, so the new end event
            // is added before it.
            eventsToFix.remove(endEvent);
            eventsToFix.add(endEventFunction.apply(endEvent.getTimestamp()));
            eventsToFix.add(endEvent);
        }
    }
}
