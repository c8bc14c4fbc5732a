package ch.schiller.recording.model;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.Duration;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;

/**
 * Event state for a workflow step, with dirty tracking and revert.
 */
public interface IEventModel extends WorkflowDataModel, IDirtySupport {

	/**
	 * Null when no event is selected.
	 */
	public ObjectProperty<Event> selectedEventProperty();

	/**
	 * Gets the latest currently displayed event list.
	 *
	 * @return the latestEventList
	 */
	public ObjectProperty<IEventList> latestEventListProperty();

	/**
	 * Gets the original currently displayed event list.
	 *
	 * @return the originalEventList
	 */
	public ObjectProperty<IEventList> originalEventListProperty();

	/**
	 * Gets the recording duration property.
	 *
	 * @return the recording duration property
	 */
	public ReadOnlyObjectProperty<Duration> recordingDurationProperty();

	/**
	 * Gets the list of default event types.
	 *
	 * @return the defaultEventTypes
	 */
	public ObservableList<EEventType> getDefaultEventTypes();

	/**
	 * Gets the selected/toggled event types.
	 *
	 * @return the selected event types
	 */
	public ObservableList<EEventType> getSelectedEventTypes();

	/**
	 * Predicate applied to single events. EventModel leaves it null until a caller sets one.
	 */
	public ObjectProperty<Predicate<? super Event>> eventFilterProperty();

}
