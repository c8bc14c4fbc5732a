/*
 * Keeps the rhythm ECG event lists in JavaFX properties and moves them to and from
 * RestingRhythmEcgData. fillModelWithEventData loads two lists: the newest reinterpretation, or
 * the stored base list if there is none, becomes the latest list, and the base list becomes the
 * original list. It then resets dirty tracking. fillEventDataWithModel writes an edited latest
 * list back as a new timestamped reinterpretation entry and leaves the base list untouched. The
 * event filter predicate is replaced whenever the selected event types change.
 */
package ch.schiller.recording.rhythmecg;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.recording.model.EventModel;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;

public final class RhythmEcgEventModel extends EventModel
{
    public RhythmEcgEventModel()
    {
        // Each change to the selected types installs a new predicate instance, so listeners on
        // eventFilterProperty are notified even though every predicate reads the same list.
        getSelectedEventTypes().addListener((InvalidationListener) (o -> eventFilterProperty().set(createEventFilter())));
        // The listener fires only on later changes, so an initial filter has to be set here.
        eventFilterProperty().set(createEventFilter());
    }


    /**
     * {@inheritDoc}
     */
    public void fillModelWithEventData(RestingRhythmEcgData recordingData)
    {
        // latest event list is set through findLatestEventList()
        latestEventListProperty().set(findLatestEventList(recordingData));

        // The original list is the stored base event list, independent of any reinterpretation.
        originalEventListProperty().set(recordingData == null ? EventListUtils.EMPTY_EVENTLIST : recordingData.getEventList());
        // The reset comes after both property sets, so loading the data is not itself left
        // recorded as a change.
        dirtySupport.reset();
    }


    /**
     * {@inheritDoc}
     */
    public RestingRhythmEcgData fillEventDataWithModel(RestingRhythmEcgData recordingData)
    {
        // An entry is appended only if the latest list is marked dirty and also differs from the
        // original. Reverting an edit back to the base list therefore adds nothing.
        if (isDirty(latestEventListProperty()))
        {
            // only reinterpret if the event list has changed
            if (!Objects.equals(originalEventListProperty().get(), latestEventListProperty().get()))
            {
                ZonedDateTime timestamp = ZonedDateTime.now();
                // Works on a copy in a new TreeMap so entries stay sorted by timestamp.
                // findLatestEventList relies on that order when it reads the entry under lastKey.
                SortedMap<ZonedDateTime, RestingRhythmEcgData.RhythmRemeasure> reinterpretationMap = new TreeMap<>(recordingData.getReinterpretMap());
                reinterpretationMap.put(timestamp, new RestingRhythmEcgData.RhythmRemeasure(latestEventListProperty().get()));
                recordingData.setReinterpretMap(reinterpretationMap);
            }
        }

        // The base list is written back unchanged in every case. Edits survive only in the
        // reinterpretation map.
        recordingData.setEventList(originalEventListProperty().get());

        return recordingData;
    }


    /**
     * Returns the empty list for null data and the base list when no reinterpretation exists.
     * Otherwise it returns the list stored under the greatest timestamp.
     */
    private IEventList findLatestEventList(RestingRhythmEcgData recordingData)
    {
        if (recordingData == null)
        {
            return EventListUtils.EMPTY_EVENTLIST;
        }

        if (recordingData.getReinterpretMap().isEmpty())
        {
            return recordingData.getEventList();
        }

        return recordingData.getReinterpretMap().get(recordingData.getReinterpretMap().lastKey()).getEventList();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDisplayEvents()
    {
        // The default selection is SUPPORTED_EVENTS without UNKNOWN.
        getSelectedEventTypes().setAll(SupportedRhythmEvents.DEFAULT_EVENTS);
    }


    private Predicate<Event> createEventFilter()
    {
        // Membership is checked on each call, so the predicate follows later edits of the
        // selection.
        return event -> getSelectedEventTypes().contains(event.getEventType());
    }
}
