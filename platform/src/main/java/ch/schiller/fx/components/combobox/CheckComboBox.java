/*
 * Mirrors the check model's checked items into a plain observable list and back. A syncing flag
 * keeps each side's listener from reacting to the changes the other side makes. A third listener
 * re-checks the selected items whenever the box's items change, so items selected before they were
 * in the box become checked once added.
 */
package ch.schiller.fx.components.combobox;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A combo box of check boxes whose checked items are an ordinary list: changing {@link #getSelectedItems()}
 * checks and unchecks the items, and checking in the box changes the list.
 */
public class CheckComboBox<T> extends org.controlsfx.control.CheckComboBox<T> {

    private final ObservableList<T> selectedItems = FXCollections.observableArrayList();
    private boolean syncing;

    public CheckComboBox() {
        getCheckModel().getCheckedItems().addListener((ListChangeListener<T>) c -> sync(() -> {
            while (c.next()) {
                // An item checked again is added only if it is not already in the list.
                selectedItems.removeAll(c.getRemoved());
                c.getAddedSubList().stream().filter(item -> !selectedItems.contains(item)).forEach(selectedItems::add);
            }
        }));
        selectedItems.addListener((ListChangeListener<T>) c -> sync(() -> {
            while (c.next()) {
                // An item removed from the list is unchecked only if no other copy of it remains
                // there.
                c.getRemoved().stream().filter(item -> !selectedItems.contains(item))
                        .forEach(getCheckModel()::clearCheck);
                c.getAddedSubList().forEach(getCheckModel()::check);
            }
        }));
        // Checks every selected item that is now in the box, for example after setAll replaced the
        // items.
        getItems().addListener((ListChangeListener<T>) c -> sync(
                () -> selectedItems.stream().filter(getItems()::contains).forEach(getCheckModel()::check)));
    }

    /** The checked items; items not (yet) in the box stay in the list and are checked once they are added. */
    public ObservableList<T> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Runs the action only if none is running. A change made inside the action reaches the other
     * listener while syncing is set and is skipped, which prevents endless back-and-forth updates.
     */
    private void sync(Runnable action) {
        if (!syncing) {
            syncing = true;
            try {
                action.run();
            } finally {
                syncing = false;
            }
        }
    }
}
