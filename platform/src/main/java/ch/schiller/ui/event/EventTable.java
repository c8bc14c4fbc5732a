/*
 * Shows the events of an event list as rows of a configurable JavaFX table, with cell strings made
 * by an EventRenderer for each column definition. Events flow from the eventList property through
 * refill into the backing items, sorted by timestamp. The filter property narrows them through the
 * filtered item list. A change of start time or time format only re-renders cells, while list
 * changes reload rows, and only between onResume and onPause.
 */
package ch.schiller.ui.event;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.event.renderer.EventRenderer;
import ch.schiller.ecg.pdms.model.event.renderer.EventTypeRendererConfig;
import ch.schiller.fx.components.configurabletable.ConfigurableTable;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

/**
 * The events of a recording as a table, in time order, filtered by the event filter. Its context menu offers
 * the edit and delete actions; a double click hands the event to the double-click handler. The table follows the
 * event list only while resumed.
 */
public class EventTable extends ConfigurableTable<Event, EEventTableColumnDefinition> implements ILifecycleComponent {

    /**
     * The renderer reads Locale.getDefault() once, when the table is built; a later change of the
     * default locale does not reach it.
     */
    private final EventRenderer renderer = new EventRenderer(new EventTypeRendererConfig(Locale.getDefault()));
    private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>(this, "eventList");
    private final ObjectProperty<Predicate<? super Event>> eventFilter = new SimpleObjectProperty<>(this, "eventFilter");
    private final ObjectProperty<ZonedDateTime> recordingStartTime = new SimpleObjectProperty<>(this, "startTime");
    private final ObjectProperty<ETimeFormat> timeFormat = new SimpleObjectProperty<>(this, "timeFormat", ETimeFormat.Format1);
    /**
     * Held in a field so that onPause removes the very listener that onResume added; a fresh
     * lambda there would not match.
     */
    private final InvalidationListener refill = o -> refill();
    private Consumer<Event> onDoubleClick;

    public EventTable(XMLSettingsProperty<TableConfig> tableSetting, Set<EEventTableColumnDefinition> columns,
            Action editAction, Action deleteAction) {
        super(tableSetting);
        getStyleClass().add("event-table");
        setColumnDefinitions(columns);
        ContextMenu menu = ActionUtils.createContextMenu(java.util.List.of(editAction, deleteAction));
        setRowFactory(table -> {
            TableRow<Event> row = new TableRow<>();
            // Empty filler rows get no menu, so edit and delete can only be opened on a row that
            // holds an event.
            row.contextMenuProperty().bind(javafx.beans.binding.Bindings.when(row.emptyProperty())
                    .then((ContextMenu) null).otherwise(menu));
            row.setOnMouseClicked(e -> {
                // Without a handler set, double clicks are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty() && onDoubleClick != null) {
                    onDoubleClick.accept(row.getItem());
                }
            });
            return row;
        });
        // The lambda adapts the Predicate<? super Event> to the element type of the filtered list
        // and reads the property at each test; a null filter clears the predicate so every event
        // shows.
        eventFilter.addListener(o -> getFilteredItems().setPredicate(
                eventFilter.get() == null ? null : event -> eventFilter.get().test(event)));
        // Start time and time format change only the text of the AbsoluteTime cells, so refresh
        // re-runs the cell value factories without reloading rows.
        recordingStartTime.addListener(o -> refresh());
        timeFormat.addListener(o -> refresh());
    }

    @Override
    public void onResume() {
        // The listener is added before refilling, so changes made while paused are picked up at
        // once and later ones trigger refill.
        eventList.addListener(refill);
        refill();
    }

    @Override
    public void onPause() {
        // While paused the rows keep their last content; the next onResume reloads them.
        eventList.removeListener(refill);
    }

    public void setOnDoubleClick(Consumer<Event> onDoubleClick) {
        this.onDoubleClick = onDoubleClick;
    }

    public ObjectProperty<IEventList> eventListProperty() {
        return eventList;
    }

    public ObjectProperty<Predicate<? super Event>> eventFilterProperty() {
        return eventFilter;
    }

    public ObjectProperty<ZonedDateTime> recordingStartTimeProperty() {
        return recordingStartTime;
    }

    public ObjectProperty<ETimeFormat> timeFormatProperty() {
        return timeFormat;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Callback<TableColumn.CellDataFeatures<Event, T>, ObservableValue<T>> createCellValueFactory(
            EEventTableColumnDefinition definition) {
        // Every column's value is a String from cellText, wrapped once per cell update; the cast
        // to T relies on that.
        return features -> (ObservableValue<T>) new ReadOnlyObjectWrapper<>(cellText(definition, features.getValue()));
    }

    @Override
    public Callback<?, ?> createCellRenderer(EEventTableColumnDefinition definition) {
        return TableColumn.DEFAULT_CELL_FACTORY;
    }

    private String cellText(EEventTableColumnDefinition definition, Event event) {
        return switch (definition) {
            case Time -> renderer.getRelativeTime(event);
            // Without a start time the absolute time cannot be computed, so the cell stays empty.
            case AbsoluteTime -> recordingStartTime.get() == null ? ""
                    : renderer.getAbsoluteTime(recordingStartTime.get(), event, timeFormat.get());
            case Type -> renderer.getEventType(event);
            case Text1 -> renderer.getEventText1(event);
            case Text2 -> renderer.getEventText2(event);
        };
    }

    private void refill() {
        // Read before setAll replaces the rows, so the same event can be selected again
        // afterwards.
        Event selected = getSelectionModel().getSelectedItem();
        IEventList list = eventList.get();
        getBackingItems().setAll(list == null ? java.util.List.of() : list.getAllEvents());
        getBackingItems().sort(Comparator.comparingInt(Event::getTimestamp));
        // getItems is the displayed, filtered list, so an event that is gone or filtered out
        // leaves nothing selected.
        if (selected != null && getItems().contains(selected)) {
            getSelectionModel().select(selected);
        }
    }
}
