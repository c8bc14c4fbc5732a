/*
 * Represents a bar action whose click steps to the next item of its list, wrapping from the last
 * back to the first. A listener on the selected item rebuilds the graphic as an icon with the
 * item's text from the converter, so setting the selection in code also updates the button.
 */
package ch.schiller.ui.workflow;

import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.TextIcon;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

/**
 * An action that steps through its items: each click selects the next item, after the last one the first.
 * Its graphic is the icon with the selected item's text, made by the converter.
 *
 * @param <T> the type of the items
 */
public class CycleAction<T> extends ActivityAction {

    private final ObservableList<T> items = FXCollections.observableArrayList();
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");
    private final ESchillerIcon icon;
    private final StringConverter<T> converter;

    public CycleAction(String name, ESchillerIcon icon, StringConverter<T> converter) {
        // The name serves as both the key and the shown text, and there is no graphic until
        // updateGraphic runs below.
        super(name, name, null);
        this.icon = icon;
        this.converter = converter;
        getStyleClass().add("cycle-action");
        // Replaces any handler, so firing the action always selects the next item.
        setEventHandler(e -> selectNext());
        // An invalidation listener: each change of the selection makes a new TextIcon.
        selectedItem.addListener(o -> updateGraphic());
        // Called once here because the listener only reacts to later changes; before any selection
        // the icon shows empty text.
        updateGraphic();
    }

    public final ObservableList<T> getItems() {
        return items;
    }

    public final ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    /** Selects the item after the selected one, the first after the last, or the first when none is selected. */
    public void selectNext() {
        // With no items, the selection is left as it is.
        if (items.isEmpty()) {
            return;
        }
        // indexOf returns -1 for null or an item that is not in the list, so the next index is 0,
        // the first item. With 3 items and index 2 selected, (2+1)%3 gives 0, wrapping to the
        // first.
        int index = items.indexOf(selectedItem.get());
        selectedItem.set(items.get((index + 1) % items.size()));
    }

    private void updateGraphic() {
        T item = selectedItem.get();
        // A null selection shows an empty text beside the icon, and the converter is never called
        // with null.
        setGraphic(new TextIcon(item == null ? "" : converter.toString(item), icon));
    }
}
