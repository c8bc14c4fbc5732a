/*
 * Keeps a toggle button in step with an observable selection: the button is on exactly when the
 * selection contains every one of the given items, and pressing it replaces the whole selection
 * with either all items or the defaults.
 */
package ch.schiller.fx.components;

import ch.schiller.commons.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ToggleButton;

/**
 * Switches a selection between all items and the default items: while all are selected the button is on;
 * pressing it then selects the defaults, pressing it again selects all.
 */
public class ListSelectionToggleButton<T> extends ToggleButton {

    private final ObservableList<T> selection;
    private final List<T> allItems;
    private final Collection<T> defaultItems;

    public ListSelectionToggleButton(ObservableList<T> selection, Collection<T> allItems, Collection<T> defaultItems) {
        super(I18N.translate(ListSelectionToggleButton.class, "ListSelectionToggleButton.All"));
        this.selection = selection;
        // All items are copied once; the defaults are kept by reference and copied at each press,
        // so later changes to that collection take effect.
        this.allItems = new ArrayList<>(allItems);
        this.defaultItems = defaultItems;
        getStyleClass().add("list-selection-toggle-button");
        setOnAction(e -> {
            // The button has already flipped its state when the action runs: pressed while off it
            // is now on and selects all; pressed while on it selects the defaults, and if those
            // cover all items update turns it back on.
            if (isSelected()) {
                selection.setAll(this.allItems);
            } else {
                selection.setAll(new ArrayList<>(this.defaultItems));
            }
            update();
        });
        selection.addListener((InvalidationListener) o -> update());
        update();
    }

    private void update() {
        setSelected(selection.containsAll(allItems));
    }
}
