package ch.schiller.recording.rescue.ui;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.recording.model.EventModel;
import ch.schiller.recording.rescue.SupportedRescueEvents;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;

/**
 * Event model for rescue recordings. The event filter always reflects the current selection of
 * event types.
 */
public final class RescueEventModel extends EventModel {

    public RescueEventModel() {
        // The predicate reads the live list. Setting a new predicate instance makes the property
        // fire, so observers refilter.
        getSelectedEventTypes().addListener((InvalidationListener) o ->
                                                    eventFilterProperty().set(createEventFilter()));
        // The listener only fires on later changes, so the first filter is set here.
        eventFilterProperty().set(createEventFilter());
    }

    /**
     * The latest property starts from the newest list and the original property from the recorded
     * list, and resetting the dirty state keeps loading from counting as an edit. A null
     * rescueData yields the empty event list.
     */
    public void fillModelWithEventData(final RescueData rescueData) {

        // set the latest event list property
        latestEventListProperty().set(findLatestEventList(rescueData));

        // set the original event list property
        originalEventListProperty().set(rescueData == null ? EventListUtils.EMPTY_EVENTLIST : rescueData.getEventList());
        dirtySupport.reset();
    }

    public RescueData fillEventDataWithModel(final RescueData rescueData) {

        // replace the reinterpretation map only if something was actually changed
        if (isDirty(latestEventListProperty())
                && !Objects.equals(originalEventListProperty().get(), latestEventListProperty().get())) {
            final ZonedDateTime timestamp = ZonedDateTime.now();
            final SortedMap<ZonedDateTime, RescueData.RescueReinterpretation> reinterpretationMap =
                    new TreeMap<>(rescueData.getReinterpretationMap());
            reinterpretationMap.put(timestamp, new RescueData.RescueReinterpretation(latestEventListProperty().get()));
            rescueData.setReinterpretationMap(reinterpretationMap);
        }

        // replace the original event list with the unchanged list
        rescueData.setEventList(originalEventListProperty().get());

        // return the new event data
        return rescueData;
    }

    private IEventList findLatestEventList(final RescueData rescueData) {

        if (rescueData == null) {
            return EventListUtils.EMPTY_EVENTLIST;
        }

        if (rescueData.getReinterpretationMap().isEmpty()) {
            return rescueData.getEventList();
        } else {
            // lastKey is the newest timestamp, so the most recent reinterpretation wins.
            return rescueData.getReinterpretationMap().get(rescueData.getReinterpretationMap().lastKey()).getEventList();
        }
    }

    /**
     * Initializes the selected event type property list.
     */
    protected void initDisplayEvents() {
        getSelectedEventTypes().setAll(SupportedRescueEvents.DEFAULT_EVENTS);
    }

    private Predicate<Event> createEventFilter() {
        return event -> getSelectedEventTypes().contains(event.getEventType());
    }

}
