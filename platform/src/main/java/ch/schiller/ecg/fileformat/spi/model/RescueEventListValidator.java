/*
 * Validates a rescue event list by running separate full passes over the same list in a fixed
 * order: record bounds, time order, each start/end pair in PHASES order, then event details. The
 * first broken rule throws EventListFormatException and stops the run, so later checks can rely on
 * the earlier ones having passed. The validator keeps no state between calls, and its tables are
 * static and filled once.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.EventListFormatException;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.CCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that the event list of a rescue recording is consistent, so that its resuscitation cycles can be built:
 * <ul>
 * <li>exactly one START_RECORD, before every other event but those at the same time, and at most one END_RECORD,
 * not before it;</li>
 * <li>events in time order;</li>
 * <li>the phases ANALYSIS_START/ANALYSIS_END, START_CC/END_CC, RESUSCITATION_START/RESUSCITATION_END and
 * ELECTRODES_FAILURE_START/ELECTRODES_FAILURE_END alternate: no end without an open start, no start while one is
 * open, and none open at the end;</li>
 * <li>the events whose details are read carry them (CC, END_CC, SHOCK, ANALYSIS_RESULT and OPERATING_MODE events
 * are of their event classes).</li>
 * </ul>
 */
public class RescueEventListValidator {

    /**
     * Each row is a start type and its end type, each checked by checkPhase; the row order decides
     * which phase is reported first when several are broken.
     */
    private static final EEventType[][] PHASES = {
        {EEventType.ANALYSIS_START, EEventType.ANALYSIS_END},
        {EEventType.START_CC, EEventType.END_CC},
        {EEventType.RESUSCITATION_START, EEventType.RESUSCITATION_END},
        {EEventType.ELECTRODES_FAILURE_START, EEventType.ELECTRODES_FAILURE_END},
    };

    /**
     * Event types whose details are read, mapped to the class each event must be; types not listed
     * are not checked.
     */
    private static final Map<EEventType, Class<? extends Event>> DETAIL_CLASSES = new EnumMap<>(EEventType.class);

    static {
        DETAIL_CLASSES.put(EEventType.CC, CCEvent.class);
        DETAIL_CLASSES.put(EEventType.END_CC, EndCCEvent.class);
        DETAIL_CLASSES.put(EEventType.SHOCK, ShockEvent.class);
        DETAIL_CLASSES.put(EEventType.ANALYSIS_RESULT, AnalysisResultEvent.class);
        DETAIL_CLASSES.put(EEventType.OPERATING_MODE, OperatingModeEvent.class);
    }

    /**
     * Checks the list.
     *
     * @throws EventListFormatException naming the first rule the list breaks
     */
    public void validateEventsConsistency(IEventList eventList) throws EventListFormatException {
        // A null list is rejected here, before getAllEvents would be called on it.
        if (eventList == null) {
            throw new EventListFormatException("No event list");
        }
        List<Event> events = eventList.getAllEvents();
        // Bounds are checked before order, so [A at 5 ms, START_RECORD at 10 ms] is reported as an
        // event before START_RECORD, not as out of time order.
        checkRecordBounds(events);
        checkOrder(events);
        for (EEventType[] phase : PHASES) {
            checkPhase(events, phase[0], phase[1]);
        }
        checkDetails(events);
    }

    /**
     * The first pass finds the single START_RECORD and checks END_RECORD by list position; the
     * second pass checks every timestamp against that start, so an event sharing its timestamp may
     * sit before it in the list.
     */
    private static void checkRecordBounds(List<Event> events) throws EventListFormatException {
        Event start = null;
        boolean ended = false;
        for (Event event : events) {
            if (event.getEventType() == EEventType.START_RECORD) {
                if (start != null) {
                    throw new EventListFormatException("More than one START_RECORD event");
                }
                start = event;
            } else if (event.getEventType() == EEventType.END_RECORD) {
                // Reached only when no START_RECORD has been seen yet at this list position.
                if (start == null) {
                    throw new EventListFormatException("END_RECORD event before the START_RECORD event");
                }
                if (ended) {
                    throw new EventListFormatException("More than one END_RECORD event");
                }
                ended = true;
            }
        }
        // An empty list ends up here.
        if (start == null) {
            throw new EventListFormatException("No START_RECORD event");
        }
        for (Event event : events) {
            // Equal timestamps pass; only a strictly earlier one fails.
            if (event.getTimestamp() < start.getTimestamp()) {
                throw new EventListFormatException(event.getEventType() + " event at " + event.getTimestamp()
                        + " ms before the START_RECORD event");
            }
        }
    }

    /**
     * Compares neighbours only, so equal timestamps are allowed, and for [0, 10, 5] the error
     * names 5 ms.
     */
    private static void checkOrder(List<Event> events) throws EventListFormatException {
        for (int i = 1; i < events.size(); i++) {
            if (events.get(i).getTimestamp() < events.get(i - 1).getTimestamp()) {
                throw new EventListFormatException("Events out of time order at " + events.get(i).getTimestamp() + " ms");
            }
        }
    }

    /**
     * One open flag per pair: a start sets it, an end clears it. For ANALYSIS_START at 0 ms then
     * ANALYSIS_START at 5 ms, the second start throws.
     */
    private static void checkPhase(List<Event> events, EEventType startType, EEventType endType)
            throws EventListFormatException {
        boolean open = false;
        for (Event event : events) {
            if (event.getEventType() == startType) {
                if (open) {
                    throw new EventListFormatException(startType + " at " + event.getTimestamp() + " ms while one is open");
                }
                open = true;
            } else if (event.getEventType() == endType) {
                if (!open) {
                    throw new EventListFormatException(endType + " at " + event.getTimestamp() + " ms without "
                            + startType);
                }
                open = false;
            }
        }
        // A phase still open after the last event is reported without a timestamp.
        if (open) {
            throw new EventListFormatException(startType + " without " + endType);
        }
    }

    private static void checkDetails(List<Event> events) throws EventListFormatException {
        for (Event event : events) {
            Class<? extends Event> detailClass = DETAIL_CLASSES.get(event.getEventType());
            // A plain Event of type SHOCK fails because it is not a ShockEvent; subclasses of the
            // mapped class pass.
            if (detailClass != null && !detailClass.isInstance(event)) {
                throw new EventListFormatException(event.getEventType() + " event at " + event.getTimestamp()
                        + " ms without its details");
            }
        }
    }
}
