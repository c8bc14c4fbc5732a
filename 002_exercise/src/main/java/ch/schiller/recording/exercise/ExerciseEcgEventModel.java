package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.ErgoSpirometryData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseRemeasure;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.recording.model.EventModel;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Event model for exercise ECG and ergospirometry results. Edits never overwrite the stored event
 * list; each saved edit becomes a new reinterpretation-map entry keyed by its save time.
 */
public final class ExerciseEcgEventModel extends EventModel {

	/**
	 * The binding recomputes the filter whenever the J-point or the selected event types change.
	 */
	public ExerciseEcgEventModel(ReadOnlyObjectProperty<EJPoint> jPoint) {
		// create a filter for the event table and bind it to the J-point and the selected event types
		// (because these change over time)
		eventFilterProperty().bind(Bindings.createObjectBinding(() -> createEventFilter(jPoint.get()),
				jPoint, getSelectedEventTypes()));
	}

	public void fillModelWithEventData(ExerciseEcgData recordingData) {
		// prepare the event list editor for the result
		latestEventListProperty().set(findLatestEventList(recordingData));
		// The original list holds the stored event list; the latest list holds the latest
		// reinterpretation when one exists. Resetting dirty state
		// afterwards keeps the load itself from counting as an edit.
		originalEventListProperty().set(recordingData == null
				? EventListUtils.EMPTY_EVENTLIST : recordingData.getEventList());
		dirtySupport.reset();
	}

	public void fillModelWithEventData(ErgoSpirometryData recordingData) {
		// prepare the event list editor for the result
		latestEventListProperty().set(findLatestEventList(recordingData));
		originalEventListProperty().set(recordingData == null
				? EventListUtils.EMPTY_EVENTLIST : recordingData.getEventList());
		dirtySupport.reset();
	}

	public ExerciseEcgData fillEventDataWithModel(ExerciseEcgData recordingData) {
		// store event/measurement changes in the result data
		if (isDirty(latestEventListProperty())
				&& !Objects.equals(originalEventListProperty().get(), latestEventListProperty().get())) {

			// An entry is added only when the list is dirty and its content actually differs from
			// the loaded one.
			final ZonedDateTime timestamp = ZonedDateTime.now();
			final SortedMap<ZonedDateTime, ExerciseRemeasure> reinterpretationMap =
					new TreeMap<>(recordingData.getReinterpretationMap());
			reinterpretationMap.put(timestamp, new ExerciseRemeasure(latestEventListProperty().get()));
			recordingData.setReinterpretationMap(reinterpretationMap);

		}

		// always store the original event list as event list
		recordingData.setEventList(originalEventListProperty().get());
		return recordingData;
	}

    /**
     * Same behaviour as the ExerciseEcgData overload.
     */
    public ErgoSpirometryData fillEventDataWithModel(ErgoSpirometryData recordingData) {
        // store event/measurement changes in the result data
        if (isDirty(latestEventListProperty())
                && !Objects.equals(originalEventListProperty().get(), latestEventListProperty().get())) {

            final ZonedDateTime timestamp = ZonedDateTime.now();
            final SortedMap<ZonedDateTime, ExerciseRemeasure> reinterpretationMap =
                    new TreeMap<>(recordingData.getReinterpretationMap());
            reinterpretationMap.put(timestamp, new ExerciseRemeasure(latestEventListProperty().get()));
            recordingData.setReinterpretationMap(reinterpretationMap);

        }

        // always store the original event list as event list
        recordingData.setEventList(originalEventListProperty().get());
        return recordingData;
    }

	private IEventList findLatestEventList(ExerciseEcgData recordingData) {
		// With no recording data, editing starts from an empty event list.
		if (recordingData == null) {
			return EventListUtils.EMPTY_EVENTLIST;
		}

		if (recordingData.getReinterpretationMap().isEmpty()) {
			return recordingData.getEventList();
		} else {
			// The entry with the latest timestamp wins; earlier reinterpretations stay in the map
			// untouched.
			return recordingData.getReinterpretationMap().get(
					recordingData.getReinterpretationMap().lastKey()).getEventList();
		}
	}

    private IEventList findLatestEventList(ErgoSpirometryData recordingData) {
        if (recordingData == null) {
            return EventListUtils.EMPTY_EVENTLIST;
        }

        if (recordingData.getReinterpretationMap().isEmpty()) {
            return recordingData.getEventList();
        } else {
            return recordingData.getReinterpretationMap().get(
                    recordingData.getReinterpretationMap().lastKey()).getEventList();
        }
    }

	@Override
	protected void initDisplayEvents() {
		// Initial event-type selection, which the event filter reads.
		getSelectedEventTypes().setAll(SupportedExerciseEvents.DEFAULT_EVENTS);
	}


	/**
	 * Makes an event filter that accepts events whose type is selected and, for exercise reference
	 * events, whose J-point matches the given one (pre-stress references always pass).
	 */
	private Predicate<Event> createEventFilter(EJPoint jPoint) {
		return event -> {
			if (getSelectedEventTypes().contains(event.getEventType())) {
				if (event instanceof ExerciseReferenceEvent) {
					EExerciseReferenceType refType = ((ExerciseReferenceEvent) event).getReferenceType();
					return refType == EExerciseReferenceType.PreStressReference ||
							refType.getJPoint() == jPoint;
				} else {
					return true;
				}
			}
			return false;
		};
	}
}
