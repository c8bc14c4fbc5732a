/*
 * Selects the first row whenever a table has rows but no selection. It reacts to three events: a
 * change in the current row list, a replacement of the whole list, and any change of the selected
 * item. register wires all three and does a first check. The listener only ever selects; it never
 * clears a selection.
 */
package ch.schiller.fx.components;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

/** Keeps a row selected: whenever the table's rows change and none is selected, the first row is selected. */
public class SelectFirstItemInTableListener<S> implements ListChangeListener<S> {

    private final TableView<S> table;

    public SelectFirstItemInTableListener(TableView<S> table) {
        this.table = table;
    }

    /** Starts watching the table's rows, also when its item list is replaced. */
    public void register() {
        table.getItems().addListener(this);
        // The replaced list loses this listener, so changes to a discarded list no longer touch
        // the table's selection.
        table.itemsProperty().addListener((obs, oldItems, newItems) -> {
            if (oldItems != null) {
                oldItems.removeListener(this);
            }
            if (newItems != null) {
                newItems.addListener(this);
            }
            selectFirstIfNone();
        });
        // This also reacts when code or the user clears the selection, so the selection cannot
        // stay empty while there are rows.
        table.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) o -> selectFirstIfNone());
        selectFirstIfNone();
    }

    @Override
    public void onChanged(Change<? extends S> change) {
        selectFirstIfNone();
    }

    private void selectFirstIfNone() {
        ObservableList<S> items = table.getItems();
        // A null or empty item list leaves nothing to select.
        if (items != null && !items.isEmpty() && table.getSelectionModel().isEmpty()) {
            table.getSelectionModel().selectFirst();
        }
    }
}
