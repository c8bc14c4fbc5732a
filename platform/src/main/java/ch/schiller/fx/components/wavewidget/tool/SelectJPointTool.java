/*
 * Lists the offered J points as radio items and shows the chosen one as the button text, keeping
 * the choice in a property. Any change to the list or the choice rebuilds the text and all items,
 * and choosing an item only sets the property.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.pdms.model.EJPoint;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;

/** A sidebar menu choosing the J point (the ST measuring point after the QRS end) among those offered. */
public class SelectJPointTool extends MenuButton implements IWaveDataWidgetTool {

    private final ObservableList<EJPoint> availableJPoints = FXCollections.observableArrayList();
    private final ObjectProperty<EJPoint> selectedJPoint = new SimpleObjectProperty<>(this, "selectedJPoint");

    public SelectJPointTool() {
        getStyleClass().addAll("sidebar-tool", "select-jpoint-tool");
        InvalidationListener rebuild = o -> updateItems();
        availableJPoints.addListener(rebuild);
        selectedJPoint.addListener(rebuild);
        // Built once here so that the button text is set before anything changes.
        updateItems();
    }

    public ObservableList<EJPoint> getAvailableJPoints() {
        return availableJPoints;
    }

    public ObjectProperty<EJPoint> selectedJPointProperty() {
        return selectedJPoint;
    }

    /**
     * Null and InvalidJPoint both show as empty text; any other point shows J+ followed by its
     * value, so a value of 60 gives J+60.
     */
    private static String text(EJPoint point) {
        return point == null || point == EJPoint.InvalidJPoint ? "" : "J+" + point.getValue();
    }

    private void updateItems() {
        setText(text(selectedJPoint.get()));
        getItems().clear();
        for (EJPoint point : availableJPoints) {
            // InvalidJPoint is never offered as an item, but the property can still hold it; the
            // text is then empty and no item is checked.
            if (point == EJPoint.InvalidJPoint) {
                continue;
            }
            RadioMenuItem item = new RadioMenuItem(text(point));
            item.setSelected(point == selectedJPoint.get());
            item.setOnAction(e -> selectedJPoint.set(point));
            getItems().add(item);
        }
    }
}
