/*
 * A confirm-then-delete action for the selected event of an event list. It is enabled only while
 * editable is true, an event is selected and its type is one of four supported types. On a YES
 * answer it copies the list into a mutable form and removes the event. For resuscitation markers
 * it also removes the paired start or end. It then writes an immutable copy back to eventList, so
 * anything bound to that property sees a new value.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ui.Dialogs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;

import org.controlsfx.control.action.Action;

public final class DeleteEventAction extends Action implements Consumer<ActionEvent> {

	/**
	 * Only these types may be deleted; any other selected type keeps the action disabled.
	 */
	private static final Collection<EEventType> SUPPORTED_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(EEventType.MANUAL, EEventType.ARRHYTHMIA, EEventType.RESUSCITATION_START, EEventType.RESUSCITATION_END));
	
	private final ObjectProperty<Event> selectedEvent = new SimpleObjectProperty<>();
	private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
	private final BooleanProperty editable = new SimpleBooleanProperty();
	
	public DeleteEventAction() {
		super((String)null);
		setEventHandler(this);
		// Re-evaluated whenever selectedEvent or editable changes; the null check comes first, so
		// getEventType is never called on a missing selection.
		disabledProperty().bind(Bindings.createBooleanBinding(() -> !editable.get() || selectedEvent.get() == null || !SUPPORTED_EVENT_TYPES.contains(selectedEvent.get().getEventType()), selectedEvent, editable)); 
	}
	
	public ObjectProperty<Event>selectedEventProperty() {
		return this.selectedEvent;
	}
	
	public ObjectProperty<IEventList>eventListProperty() {
		return this.eventList;
	}
	
	public BooleanProperty editableProperty() {
		return this.editable;
	}
	
	@Override
	public void accept(ActionEvent event) {
		// Any answer other than YES leaves the list untouched.
		Dialogs.showConfirmation(I18N.translate(DeleteEventAction.class, "DeleteEventAction.DeleteEventDialog.Title"), I18N.translate(DeleteEventAction.class, "DeleteEventAction.DeleteEventDialog.Text"), "EventDeleteDialog")	//$NON-NLS-1$
			.filter(r -> r.getButtonData() == ButtonBar.ButtonData.YES)
			.ifPresent(x -> deleteEvent());			
	}
	
	private void deleteEvent() {
		final IMutableEventList eventList = this.eventList.get().cloneMutable();
		final Event selected = this.selectedEvent.get();
			
		eventList.remove(selected);
		
		//Also remove resucitation start/end
		if(selected.getEventType() == EEventType.RESUSCITATION_START)
		{
			// The paired end is the next RESUSCITATION_END after the start's timestamp, so a start
			// and its end disappear together.
			eventList.remove(eventList.getNextEvent(EEventType.RESUSCITATION_END, selected.getTimestamp()));
				
		}
		
		if(selected.getEventType() == EEventType.RESUSCITATION_END)
		{
			// Symmetric case: deleting an end also removes the closest earlier
			// RESUSCITATION_START.
			eventList.remove(eventList.getPreviousEvent(EEventType.RESUSCITATION_START, selected.getTimestamp()));
		}
		
		// Setting a new list value, rather than changing the held one, is what fires change
		// listeners on eventList.
		this.eventList.set(eventList.cloneImmutable());
	}
}
