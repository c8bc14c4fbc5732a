/*
 * Lets the user change the text of a selected manual event through a dialog. The action is enabled
 * only while editable is true and the selected event's type is MANUAL. accept builds a read-only
 * time field and an 80-character text field, both prefilled by the renderer. On OK,
 * updateEventText swaps the old event for a new StringEvent with the same timestamp and writes an
 * immutable copy back to eventList.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.pdms.model.event.renderer.EventRenderer;
import ch.schiller.ecg.pdms.model.event.renderer.EventTypeRendererConfig;
import ch.schiller.fx.components.LengthLimitedTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.event.EEventTableColumnDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.controlsfx.control.action.Action;

public final class EditEventAction extends Action implements Consumer<ActionEvent> {

	/**
	 * Only MANUAL events can be edited; any other type keeps the action disabled.
	 */
	private static final Collection<EEventType> SUPPORTED_EVENT_TYPES = Collections.unmodifiableList(Arrays.asList(EEventType.MANUAL));
	
	/**
	 * Uses the default locale taken at construction to format the prefilled text and the relative
	 * time.
	 */
	private final EventRenderer eventRenderer = new EventRenderer(new EventTypeRendererConfig(Locale.getDefault()));
	private final ObjectProperty<Event> selectedEvent = new SimpleObjectProperty<>();
	private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
	private final BooleanProperty editable = new SimpleBooleanProperty();
	
	public EditEventAction() {
		super((String)null);
		setEventHandler(this);
		// The null check precedes the type lookup, so having no selection disables the action
		// rather than throwing.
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
		final TextField timeField = new TextField();
		timeField.setId("EventTimeField");	//$NON-NLS-1$
		// The time is shown for context only; the edit always keeps the original timestamp.
		timeField.setEditable(false);
		GridPane.setHgrow(timeField, Priority.ALWAYS);
		
		final LengthLimitedTextField text1Field = new LengthLimitedTextField(80);
		text1Field.setId("EventDescriptionField");	//$NON-NLS-1$
		GridPane.setHgrow(text1Field, Priority.ALWAYS);
		
		final GridPane editGrid = new GridPane();
		editGrid.getStyleClass().add("event-edit-grid");	//$NON-NLS-1$
		
		editGrid.addRow(0, new Label(EEventTableColumnDefinition.Time.displayNameProperty().get()), timeField);
		editGrid.addRow(1, new Label(EEventTableColumnDefinition.Text1.displayNameProperty().get()), text1Field);
		
		// The disabled binding requires a selection, so selectedEvent is expected to be non-null
		// when the dialog is built.
		text1Field.setText(eventRenderer.getEventText1(selectedEvent.get()));
		timeField.setText(eventRenderer.getRelativeTime(selectedEvent.get()));
		
		final FTDialog editEventDialog = new FTDialog(I18N.translate(EditEventAction.class, "EditEventAction.EditEventDialog.Title"), SchillerIconViewFactory.createGlyph(ESchillerIcon.EDIT), "EventEditDialog");  //$NON-NLS-1$
		editEventDialog.addButton(ButtonType.OK, "OkButton");	//$NON-NLS-1$
		editEventDialog.addButton(ButtonType.CANCEL, "CancelButton");	//$NON-NLS-1$
		editEventDialog.getDialogPane().setContent(editGrid);
		// The focus request is deferred with runLater until after the shown handler returns, so
		// the cursor lands in the description field once the dialog is up.
		editEventDialog.setOnShown(x -> {
			//Place cursor in the text field
	        Platform.runLater(() -> text1Field.requestFocus());
		});

		// Any result other than OK leaves the list untouched; only OK applies the typed text.
		editEventDialog.showDialogAndWait()
			.filter(r -> r == ButtonType.OK)
			.ifPresent(x -> updateEventText(text1Field.getText()));
		
	}

	private void updateEventText(String text1) {
		final Event selected = this.selectedEvent.get();
		final IMutableEventList eventList = this.eventList.get().cloneMutable();	
		// The event is replaced, not changed in place: the old one is removed and a new one is
		// added with the same timestamp. Its time stays the same while the text changes, and the
		// new event is always of type MANUAL.
		eventList.remove(selected);
		eventList.add(new StringEvent(EEventType.MANUAL, selected.getTimestamp(), text1));
			
		// A new immutable value fires change listeners; through the bidirectional binding set up
		// by EventListPane it reaches the model.
		this.eventList.set(eventList.cloneImmutable());
	}
}
