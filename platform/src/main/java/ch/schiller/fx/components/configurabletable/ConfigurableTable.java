/*
 * Builds a TableView whose columns the subclass creates from definitions, and whose layout is
 * restored from and saved to a settings property. Rows live in a backing list that passes through
 * a filter and then a sorted list bound to the table's comparator, so header clicks sort the view
 * without reordering the backing list. setColumnDefinitions orders and creates the columns from
 * the stored config. After that, any reorder or visibility change triggers storeLayout, which
 * writes order and visibility back and keeps the widths stored before. The applying flag keeps the
 * column swap in setColumnDefinitions from being saved as a change.
 */
package ch.schiller.fx.components.configurabletable;

import ch.schiller.services.settings.XMLSettingsProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * A table whose columns come from column definitions and whose layout the user can change: the order of the
 * columns (by dragging) and which are shown (in the table menu) are kept in the {@link TableConfig} setting and
 * restored from it. Rows go into {@link #getBackingItems()}; the table shows them filtered and sorted.
 *
 * @param <S> the type of the rows
 * @param <D> the type of the column definitions
 */
public abstract class ConfigurableTable<S, D extends IColumnDefinition> extends TableView<S> {

    private final XMLSettingsProperty<TableConfig> tableSetting;
    private final ObservableList<S> backingItems = FXCollections.observableArrayList();
    private final FilteredList<S> filteredItems = new FilteredList<>(backingItems);
    /**
     * Every column made by the last setColumnDefinitions call, keyed by the definition's id,
     * including columns that are no longer in getColumns().
     */
    private final Map<String, TableColumn<S, ?>> columnsById = new LinkedHashMap<>();
    /**
     * One shared listener, set on the column list and on each column's visible property.
     */
    private final InvalidationListener layoutListener = o -> storeLayout();
    /**
     * True only while setColumnDefinitions replaces the columns.
     */
    private boolean applying;

    /** @param tableSetting where the layout is kept; null keeps it only while the table lives */
    protected ConfigurableTable(XMLSettingsProperty<TableConfig> tableSetting) {
        this.tableSetting = tableSetting;
        SortedList<S> sortedItems = new SortedList<>(filteredItems);
        // Binding to the table's comparator makes header clicks re-sort this view only.
        sortedItems.comparatorProperty().bind(comparatorProperty());
        setItems(sortedItems);
        setTableMenuButtonVisible(true);
        getStyleClass().add("configurable-table");
        // Dragging a column changes this list, so reordering is saved.
        getColumns().addListener(layoutListener);
    }

    /** The value of a column's cells for a row. */
    public abstract <T> Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> createCellValueFactory(D definition);

    /** The cell factory of a column ({@code Callback<TableColumn<S, T>, TableCell<S, T>>}). */
    public abstract Callback<?, ?> createCellRenderer(D definition);

    /** Creates the columns, in the stored order (columns not stored follow in the definitions' order). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setColumnDefinitions(Set<? extends D> definitions) {
        List<D> ordered = new ArrayList<>(definitions);
        // First pass: enum definitions in declaration order, others after them. The sort is
        // stable, so the second pass keeps this order among columns with no stored position.
        ordered.sort(Comparator.comparing(d -> d instanceof Enum<?> e ? e.ordinal() : Integer.MAX_VALUE));
        TableConfig config = tableSetting == null ? null : tableSetting.get();
        if (config != null) {
            List<String> stored = config.getColumns().stream().map(TableConfig.ColumnConfig::getColumnId).toList();
            // A stored column takes its stored index, and every unknown column gets stored.size()
            // and follows. With stored b, a and definitions a, b, c, the result is b, a, c.
            ordered.sort(Comparator.comparing(d -> stored.contains(d.getColumnId())
                    ? stored.indexOf(d.getColumnId()) : stored.size()));
        }
        // The map is rebuilt from scratch to match the new definitions.
        columnsById.clear();
        List<TableColumn<S, ?>> columns = new ArrayList<>();
        for (D definition : ordered) {
            TableColumn column = new TableColumn<>();
            column.setId(definition.getColumnId());
            column.textProperty().bind(definition.displayNameProperty());
            column.setSortable(definition.isSortable());
            column.setCellValueFactory(createCellValueFactory(definition));
            column.setCellFactory((Callback) createCellRenderer(definition));
            TableConfig.ColumnConfig stored = config == null ? null : config.getColumn(definition.getColumnId());
            // A stored entry sets visibility and, when present, width; a column without an entry
            // keeps JavaFX's defaults.
            if (stored != null) {
                column.setVisible(stored.isVisible());
                if (stored.getWidth() != null) {
                    column.setPrefWidth(stored.getWidth());
                }
            }
            // Added after the stored visibility is applied, so restoring it does not trigger
            // storeLayout.
            column.visibleProperty().addListener(layoutListener);
            columnsById.put(definition.getColumnId(), column);
            columns.add(column);
        }
        applying = true;
        try {
            // Without the flag, replacing the columns would fire layoutListener and save the
            // layout at once.
            getColumns().setAll(columns);
        } finally {
            applying = false;
        }
    }

    /** The column of the definition with the id, or null when the table has none. */
    @SuppressWarnings("rawtypes")
    public TableColumn getColumnForConfig(String columnId) {
        return columnsById.get(columnId);
    }

    /** The rows; the table shows them filtered by {@link #getFilteredItems()} and sorted. */
    public ObservableList<S> getBackingItems() {
        return backingItems;
    }

    /** The rows that pass the filter; set its predicate to filter. */
    protected FilteredList<S> getFilteredItems() {
        return filteredItems;
    }

    private void storeLayout() {
        // Nothing is saved without a setting, or before any columns exist.
        if (applying || tableSetting == null || columnsById.isEmpty()) {
            return;
        }
        TableConfig config = new TableConfig();
        // Columns in the table come first, in their current order. Columns that are in the map but
        // not in the table follow, so they keep an entry.
        List<TableColumn<S, ?>> shown = new ArrayList<>(getColumns());
        columnsById.values().stream().filter(c -> !shown.contains(c)).forEach(shown::add);
        for (TableColumn<S, ?> column : shown) {
            // Widths are not read from the columns: each entry keeps the width stored before, or
            // none.
            TableConfig.ColumnConfig old = tableSetting.get() == null ? null : tableSetting.get().getColumn(column.getId());
            config.getColumns().add(new TableConfig.ColumnConfig(column.getId(), column.isVisible(),
                    old == null ? null : old.getWidth()));
        }
        // The new config replaces the stored one as a whole.
        tableSetting.set(config);
    }
}
