/*
 * A pane showing an event table under a type filter box, a selection toggle button and edit and
 * delete buttons. The constructor only builds the controls. onResume binds them to the event model
 * and onPause undoes those bindings, so the two calls must come in pairs. The filter box lists
 * only types that are not a predecessor of another supported type, while
 * selectedEventsWithDeprecated also holds each predecessor chain. Two listeners keep the filter
 * checks and that list in step without echoing changes back.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.EnumStringConverter;
import ch.schiller.commons.TranslatedEnumComparator;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.fx.components.ListSelectionToggleButton;
import ch.schiller.fx.components.combobox.CheckComboBox;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.recording.model.IEventModel;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.event.EEventTableColumnDefinition;
import ch.schiller.ui.event.EventTable;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public final class EventListPane extends GridPane implements ILifecycleComponent {
	/**
	 * Selected types plus the hidden predecessor types; content-bound to the model's selected
	 * types while resumed.
	 */
	private final ObservableList<EEventType> selectedEventsWithDeprecated = FXCollections.observableArrayList();
	private final BooleanProperty editable = new SimpleBooleanProperty();
	private final CheckedEventsListener checkedEventsListener = new CheckedEventsListener();
	private final SelectedEventsListener selectedEventsListener = new SelectedEventsListener();
	private final IEventModel eventModel;
	private final ListSelectionToggleButton<EEventType>listSelectionButton; 
	private final CheckComboBox<EEventType>eventFilter;
	private final EventTable eventTable;
	private final EditEventAction editAction;
	private final DeleteEventAction deleteAction;
	/**
	 * Kept as a field so onPause removes the same listener instance that onResume added.
	 */
	private final ChangeListener<Event> selectedEventListener;
	
	
	public EventListPane(IEventModel eventModel, XMLSettingsProperty<TableConfig>tableSetting, Collection<EEventType>supportedEventTypes) {
		this.eventModel = eventModel;
		
		listSelectionButton = new ListSelectionToggleButton<EEventType>(eventModel.getSelectedEventTypes(), supportedEventTypes, eventModel.getDefaultEventTypes());
		listSelectionButton.setId("EventListSelectionButton");	//$NON-NLS-1$
		
		// Pushes each table selection into the model, from which both actions take their selected
		// event.
		selectedEventListener = (obs, oldV, newV) -> eventModel.selectedEventProperty().set(newV);
		
		eventFilter = new CheckComboBox<>();
		eventFilter.setId("EventFilterBox");	//$NON-NLS-1$
		eventFilter.getStyleClass().add("event-type-box");	//$NON-NLS-1$
		eventFilter.setConverter(new EnumStringConverter<>(EEventType.class));
		
		eventFilter.getSelectedItems().addListener(checkedEventsListener);
		selectedEventsWithDeprecated.addListener(selectedEventsListener);
			
		final List<EEventType>events = new ArrayList<>(supportedEventTypes);

		// Removes every type reachable as a predecessor of a supported type. For a chain A→B→C,
		// only A stays in the filter.
		supportedEventTypes.stream().forEach(event -> {
			Optional<EEventType> predecessor = event.getPredecessor();
			
			while(predecessor.isPresent())
			{
				events.remove(predecessor.get());
				predecessor = predecessor.get().getPredecessor();
			}
		});
		eventFilter.getItems().addAll(events);	
		// Items are sorted in place by their translated names.
		Collections.sort(eventFilter.getItems(), new TranslatedEnumComparator<>());
		
		GridPane.setHgrow(eventFilter, Priority.ALWAYS);		
		
		editAction = new EditEventAction();
		// Both actions follow this pane's editable flag, which their disabled bindings combine
		// with the selection.
		editAction.editableProperty().bind(editable);
		
		final Button editButton = new Button(null, ESchillerIcon.EDIT.createIconLabel());
		editButton.setId("EventEditButton");	//$NON-NLS-1$
		editButton.setOnAction(editAction);
		// The button mirrors the action's disabled state; setOnAction only wires the handler.
		editButton.disableProperty().bind(editAction.disabledProperty());
        
		deleteAction = new DeleteEventAction();
		deleteAction.editableProperty().bind(editable);
        
		final Button deleteButton = new Button(null, ESchillerIcon.TRASH.createIconLabel());
		deleteButton.setId("EventDeleteButton");	//$NON-NLS-1$
		deleteButton.setOnAction(deleteAction);
		deleteButton.disableProperty().bind(deleteAction.disabledProperty());		
		
		eventTable = new EventTable(tableSetting, new HashSet<EEventTableColumnDefinition>(Arrays.asList(EEventTableColumnDefinition.values())), editAction, deleteAction);
		eventTable.setId("EventTable");	//$NON-NLS-1$

		GridPane.setVgrow(eventTable, Priority.ALWAYS);
		GridPane.setHgrow(eventTable, Priority.ALWAYS);		
		GridPane.setColumnSpan(eventTable, 4);
		
		getStyleClass().add("event-view");	//$NON-NLS-1$

		addRow(0, eventFilter, listSelectionButton, editButton, deleteButton);
		addRow(1, eventTable);
	}
	
	public void setOnDoubleClick(Consumer<Event>onDoubleClick) {
        eventTable.setOnDoubleClick(onDoubleClick);
	}
	
	@Override
	public void onResume() {
        // Binding copies the model's selected types into the local list. This fires
        // SelectedEventsListener, which sets the filter box checks.
        Bindings.bindContentBidirectional(selectedEventsWithDeprecated, eventModel.getSelectedEventTypes());
        eventTable.getSelectionModel().selectedItemProperty().addListener(selectedEventListener);
        // Syncs the model with any row already selected, since the listener reports only later
        // changes.
        eventModel.selectedEventProperty().set(eventTable.getSelectionModel().getSelectedItem());
     
        // Bidirectional, so the new list an action writes after an edit or delete reaches the
        // model, and from there the table.
        editAction.eventListProperty().bindBidirectional(eventModel.latestEventListProperty());
        editAction.selectedEventProperty().bind(eventModel.selectedEventProperty());
        
        deleteAction.eventListProperty().bindBidirectional(eventModel.latestEventListProperty());
        deleteAction.selectedEventProperty().bind(eventModel.selectedEventProperty());
        
        eventTable.eventListProperty().bind(eventModel.latestEventListProperty());
        eventTable.eventFilterProperty().bind(eventModel.eventFilterProperty());
        eventTable.onResume();
	}
	
	@Override
	public void onPause() {
		// Undoes each onResume binding with the matching unbind call. Bidirectional bindings need
		// unbindBidirectional; plain unbind does not release them.
		Bindings.unbindContentBidirectional(selectedEventsWithDeprecated, eventModel.getSelectedEventTypes());
        eventTable.getSelectionModel().selectedItemProperty().removeListener(selectedEventListener);
		
        editAction.eventListProperty().unbindBidirectional(eventModel.latestEventListProperty());
        editAction.selectedEventProperty().unbind();

        deleteAction.eventListProperty().unbindBidirectional(eventModel.latestEventListProperty());
        deleteAction.selectedEventProperty().unbind();
        
		eventTable.eventListProperty().unbind();
        eventTable.eventFilterProperty().unbind();
		eventTable.onPause();
	}
	
	public ObjectProperty<ZonedDateTime>recordingStartTimeProperty() {
		return eventTable.recordingStartTimeProperty();
	}
	
	public ObjectProperty<ETimeFormat>timeFormatProperty() {
		return eventTable.timeFormatProperty();
	}
	
	public BooleanProperty editableProperty() {
		return this.editable;
	}

    /**
     * Mirrors changes of selectedEventsWithDeprecated onto the filter box checks. The check
     * listener is detached meanwhile, so these writes do not re-enter CheckedEventsListener while
     * this change is still being processed.
     */
    private class SelectedEventsListener implements ListChangeListener<EEventType>{
    	@Override
		public void onChanged(Change<? extends EEventType> c)
		{
			eventFilter.getSelectedItems().removeListener(checkedEventsListener);
			
			while(c.next())
			{
				eventFilter.getSelectedItems().removeAll(c.getRemoved());
				eventFilter.getSelectedItems().addAll(c.getAddedSubList());
			}
			
			eventFilter.getSelectedItems().addListener(checkedEventsListener);
		}
    }
    
    /**
     * Turns the user's check changes into changes of selectedEventsWithDeprecated, expanding each
     * type to its predecessor chain. The other listener is detached meanwhile, so the update is
     * not pushed back into the filter box.
     */
    private class CheckedEventsListener implements ListChangeListener<EEventType>{
		@Override
		public void onChanged(Change<? extends EEventType> c) {
			selectedEventsWithDeprecated.removeListener(selectedEventsListener);

			while(c.next())
			{
				for(final EEventType type : c.getRemoved()) {
					removeEventType(type);						
				}
				
				for(final EEventType type : c.getAddedSubList()) {
					addEventType(type);
				}
			}

			selectedEventsWithDeprecated.addListener(selectedEventsListener);
		}

		/**
		 * Unchecking a type removes its whole chain; for A→B→C, unchecking A removes A, B and C.
		 */
		private void removeEventType(EEventType type)
		{
			selectedEventsWithDeprecated.remove(type);
			Optional<EEventType> predecessor = type.getPredecessor();
			
			while(predecessor.isPresent())
			{
				selectedEventsWithDeprecated.remove(predecessor.get());
				predecessor = predecessor.get().getPredecessor();
			}
		}
		
		/**
		 * Adds the type and its predecessors, skipping any already present, so repeated checks
		 * create no duplicates.
		 */
		private void addEventType(EEventType type)
		{
			if(!selectedEventsWithDeprecated.contains(type)){
				selectedEventsWithDeprecated.add(type);
			}

			Optional<EEventType> predecessor = type.getPredecessor();

			while(predecessor.isPresent()) {
				if(!selectedEventsWithDeprecated.contains(predecessor.get())) {
					selectedEventsWithDeprecated.add(predecessor.get());
				}
				predecessor = predecessor.get().getPredecessor();
			}
		}	
	}	
}
