/*
 * Base model for a set of displayed events: it holds the selected event, a latest and an original
 * event list, two event type lists, a filter predicate and a derived recording duration.
 * Subclasses supply the initial events through initDisplayEvents, which runs in the constructor
 * and again on reset. Of the fields here, only the latest list is registered with the dirty
 * support, so dirty checks and reverting follow edits to that list, and each later change to it
 * recomputes the duration from its start and end record events.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.Duration;
import java.util.function.Predicate;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class EventModel implements IEventModel {

	/** The dirty support. */
	protected final DirtyFlagSupport dirtySupport;

	/**
	 * Not part of dirty tracking, so changing the selection never marks the model dirty.
	 */
	private final ObjectProperty<Event> selectedEvent;

	/**
	 * Model for the currently displayed set of events. The most up-to-date.
	 */
	private final ObjectProperty<IEventList> latestEventList;

	/**
	 * Model for the original set of displayed events.
	 */
	private final ObjectProperty<IEventList> originalEventList;

	/** The list of default event types. */
	private final ObservableList<EEventType> defaultEventTypes;

	/** The selected event types. */
	private final ObservableList<EEventType> selectedEventTypes;

	private final ObjectProperty<Duration> recordingDuration;

	private final ObjectProperty<Predicate<? super Event>> eventFilter;

	/**
	 * Instantiates a new event model.
	 */
	@SuppressWarnings("boxing")
	public EventModel() {
		dirtySupport = new DirtyFlagSupport();

		selectedEvent = new SimpleObjectProperty<>();

		latestEventList = dirtySupport.include(new SimpleObjectProperty<>(null,
				"latestEventList", EventListUtils.EMPTY_EVENTLIST));
		originalEventList = new SimpleObjectProperty<>(
				EventListUtils.EMPTY_EVENTLIST);

		defaultEventTypes = FXCollections.observableArrayList();

		selectedEventTypes = FXCollections.observableArrayList();

		recordingDuration = new SimpleObjectProperty<>(null,
				"recordingDuration", Duration.ZERO);

		eventFilter = new SimpleObjectProperty<>();

		/*
		 * Let subclasses initialize the displayed events.
		 */
		initDisplayEvents();

		/*
		 * Recalculate the recording duration whenever the latest event list
		 * changes.
		 */
		latestEventList.addListener(new RecordingDurationCalculator());
	}

	protected abstract void initDisplayEvents();

	@Override
	public final ObjectProperty<Event> selectedEventProperty() {
		return selectedEvent;
	}

	@Override
	public final ObjectProperty<IEventList> latestEventListProperty() {
		return latestEventList;
	}

	@Override
	public final ObjectProperty<IEventList> originalEventListProperty() {
		return originalEventList;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ch.schiller.recording.model.IEventModel#getDefaultEventTypes()
	 */
	@Override
	public ObservableList<EEventType> getDefaultEventTypes() {
		return defaultEventTypes;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ch.schiller.recording.model.IEventModel#getSelectedEventTypes()
	 */
	@Override
	public ObservableList<EEventType> getSelectedEventTypes() {
		return selectedEventTypes;
	}

	/*
	 * (non-Javadoc)
	 * @see ch.schiller.recording.model.IEventModel#eventFilterProperty()
	 */
	@Override
	public ObjectProperty<Predicate<? super Event>> eventFilterProperty() {
		return eventFilter;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ch.schiller.recording.model.IEventModel#recordingDurationProperty()
	 */
	@Override
	public ReadOnlyObjectProperty<Duration> recordingDurationProperty() {
		return recordingDuration;
	}

	/**
	 * Calculates the duration of the recording if both the start- and end
	 * events were received.
	 */
	private class RecordingDurationCalculator implements
			ChangeListener<IEventList> {

		@Override
		public void changed(
				final ObservableValue<? extends IEventList> observable,
				final IEventList oldValue, final IEventList newValue) {
			// No events means no recording, so the duration drops back to zero.
			if (newValue == null || newValue.isEmpty()) {
				recordingDuration.set(Duration.ZERO);
				return;
			}
			final Event startEvent = newValue
					.getSingleEvent(EEventType.START_RECORD);
			final Event endEvent = newValue
					.getSingleEvent(EEventType.END_RECORD);
			// If either event is missing, the previously computed duration is kept unchanged.
			if (startEvent == null || endEvent == null) {
				return;
			}

			// Timestamps are taken as milliseconds: a start of 1000 and an end of 61000 give a
			// duration of 60 seconds.
			recordingDuration.set(Duration.ofMillis(endEvent.getTimestamp()
					- startEvent.getTimestamp()));
		}
	}

	@Override
	public void reset() {
		// The type lists and the event filter are left as they are; only the selection and both
		// event lists are cleared here.
		selectedEvent.set(null);
		latestEventList.set(EventListUtils.EMPTY_EVENTLIST);
		originalEventList.set(EventListUtils.EMPTY_EVENTLIST);

		initDisplayEvents();

		// Done last so the dirty state is cleared after initDisplayEvents has refilled the events,
		// not before.
		dirtySupport.reset();
	}

	@Override
	public BooleanExpression dirtyBinding() {
		return dirtySupport.dirtyFlagProperty();
	}

	@Override
	public boolean isDirty(final Property<?> property) {
		return dirtySupport.isPropertyDirty(property);
	}

	@Override
	public void revertChanges() {
		dirtySupport.revertChanges();
	}

}
