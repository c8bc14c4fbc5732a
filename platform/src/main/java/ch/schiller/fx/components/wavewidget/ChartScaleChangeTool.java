/*
 * Builds a menu button of radio items from two observable lists of scale values, each sorted by
 * its comparator, with a separator between the two groups. Any change to either list or to either
 * selected value clears and rebuilds every item, so the check marks and the button text (the first
 * selected scale) always follow the properties. Choosing an item sets its group's selected
 * property, and that sets off another rebuild.
 */
package ch.schiller.fx.components.wavewidget;

import java.util.Comparator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * A sidebar menu choosing the scales of up to two charts among the values offered, each list sorted
 * by its comparator. Without a second comparator only the first scale is offered.
 */
public class ChartScaleChangeTool<S1, S2> extends MenuButton {

    private final Comparator<S1> comparator1;
    private final Comparator<S2> comparator2;
    private final ObservableList<S1> scale1Values = FXCollections.observableArrayList();
    private final ObservableList<S2> scale2Values = FXCollections.observableArrayList();
    private final ObjectProperty<S1> selectedScale1 = new SimpleObjectProperty<>(this, "selectedScale1");
    private final ObjectProperty<S2> selectedScale2 = new SimpleObjectProperty<>(this, "selectedScale2");

    public ChartScaleChangeTool(Comparator<S1> comparator1, Comparator<S2> comparator2) {
        this.comparator1 = comparator1;
        this.comparator2 = comparator2;
        getStyleClass().addAll("sidebar-tool", "chart-scale-change-tool");
        // One listener serves all four sources, so each change rebuilds the whole menu.
        InvalidationListener rebuild = o -> updateItems();
        scale1Values.addListener(rebuild);
        scale2Values.addListener(rebuild);
        selectedScale1.addListener(rebuild);
        selectedScale2.addListener(rebuild);
    }

    public ObservableList<S1> getScale1Values() {
        return scale1Values;
    }

    public ObservableList<S2> getScale2Values() {
        return scale2Values;
    }

    public ObjectProperty<S1> selectedScale1Property() {
        return selectedScale1;
    }

    public ObjectProperty<S2> selectedScale2Property() {
        return selectedScale2;
    }

    private void updateItems() {
        getItems().clear();
        addItems(scale1Values, comparator1, selectedScale1);
        // The second group is shown only when a comparator was given and it has at least one
        // value.
        if (comparator2 != null && !scale2Values.isEmpty()) {
            // The separator is added only when the first group produced items, so it never stands
            // at the top.
            if (!getItems().isEmpty()) {
                getItems().add(new SeparatorMenuItem());
            }
            addItems(scale2Values, comparator2, selectedScale2);
        }
        // With no first scale selected, the button shows empty text.
        setText(selectedScale1.get() == null ? "" : text(selectedScale1.get()));
    }

    private <S> void addItems(List<S> values, Comparator<S> comparator, ObjectProperty<S> selected) {
        // Without a comparator, the values keep their list order.
        List<S> sorted = comparator == null ? List.copyOf(values) : values.stream().sorted(comparator).toList();
        for (S value : sorted) {
            RadioMenuItem item = new RadioMenuItem(text(value));
            // Matches by equals, so an equal value from the list is checked even if it is a
            // different instance; a null selection checks none.
            item.setSelected(value.equals(selected.get()));
            // Setting the property fires the rebuild listener, which moves the check mark.
            item.setOnAction(e -> selected.set(value));
            getItems().add(item);
        }
    }

    /** A constant like _2_5 reads 2.5; other values read as their text. */
    static String text(Object value) {
        // An enum constant named _2_5 gives "_2_5" and then "2.5"; any other value uses
        // String.valueOf, so a string "_10" also reads "10".
        String text = value instanceof Enum<?> constant ? constant.name() : String.valueOf(value);
        return text.startsWith("_") ? text.substring(1).replace('_', '.') : text;
    }
}
