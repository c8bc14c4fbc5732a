/*
 * Offers the amplitude and speed choices as radio items of one menu button and keeps each
 * selection in a property. Any change to either list or either selection rebuilds every item, so
 * the checked items always match the properties, and choosing an item only sets its property.
 * installOn ties the widget's curve group to the two properties and pushes their current values at
 * once. changeAmplitude and changeSpeed step a selection through the offered values, ordered by
 * their number.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * A sidebar menu choosing the amplitude (mm/mV) and speed (mm/s) among those offered; the curve
 * group of the widget it is installed on follows the choice.
 */
public class ScaleChangeTool extends MenuButton implements IWaveDataWidgetTool {

    /**
     * The offered values in menu order; they need not be sorted, because next() sorts its own
     * copy.
     */
    private final ObservableList<EWaveWidgetAmplitude> amplitudes = FXCollections.observableArrayList();
    private final ObservableList<EWaveWidgetSpeed> speeds = FXCollections.observableArrayList();
    /**
     * Null means nothing is chosen: no item is checked and the curve group keeps its scale.
     */
    private final ObjectProperty<EWaveWidgetAmplitude> selectedAmplitude = new SimpleObjectProperty<>(this, "selectedAmplitude");
    private final ObjectProperty<EWaveWidgetSpeed> selectedSpeed = new SimpleObjectProperty<>(this, "selectedSpeed");

    public ScaleChangeTool() {
        // The button shows only the amplitude glyph; this class never sets a text on it.
        super(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ECG_AMPLITUDE));
        getStyleClass().addAll("sidebar-tool", "scale-change-tool");
        // One listener serves all four sources and rebuilds the whole item list rather than
        // patching it. Nothing is built here, so the menu stays empty until a list or a selection
        // first changes.
        InvalidationListener rebuild = o -> updateItems();
        amplitudes.addListener(rebuild);
        speeds.addListener(rebuild);
        selectedAmplitude.addListener(rebuild);
        selectedSpeed.addListener(rebuild);
    }

    public ObservableList<EWaveWidgetAmplitude> getAmplitudes() {
        return amplitudes;
    }

    public ObservableList<EWaveWidgetSpeed> getSpeeds() {
        return speeds;
    }

    public ObjectProperty<EWaveWidgetAmplitude> selectedAmplitudeProperty() {
        return selectedAmplitude;
    }

    public ObjectProperty<EWaveWidgetSpeed> selectedSpeedProperty() {
        return selectedSpeed;
    }

    /** The widget's curve group takes the chosen amplitude and speed, unless its scale is bound elsewhere. */
    public void installOn(WaveDataWidget widget, boolean defaultTool) {
        CurveGroupLayer group = widget.getCurveGroup();
        // Change listeners only see later changes, hence the two direct calls below that push the
        // values held now. Each call adds new listeners, so after installing on several widgets
        // all their curve groups follow the same choice.
        selectedAmplitude.addListener((obs, oldValue, newValue) -> applyAmplitude(group, newValue));
        selectedSpeed.addListener((obs, oldValue, newValue) -> applySpeed(group, newValue));
        applyAmplitude(group, selectedAmplitude.get());
        applySpeed(group, selectedSpeed.get());
    }

    private static void applyAmplitude(CurveGroupLayer group, EWaveWidgetAmplitude amplitude) {
        // Setting a bound JavaFX property throws, so a bound scale is left to its binding; a null
        // choice leaves the scale as it is.
        if (amplitude != null && !group.mmPerYProperty().isBound()) {
            group.setMmPerY(amplitude.getAmplitude());
        }
    }

    private static void applySpeed(CurveGroupLayer group, EWaveWidgetSpeed speed) {
        if (speed != null && !group.mmPerSecondProperty().isBound()) {
            group.setMmPerSecond(speed.getSpeed());
        }
    }

    /** Chooses the next larger (or smaller) amplitude offered; stays at the ends. */
    public void changeAmplitude(boolean larger) {
        selectedAmplitude.set(next(amplitudes, selectedAmplitude.get(), EWaveWidgetAmplitude::getAmplitude, larger));
    }

    /** Chooses the next faster (or slower) speed offered; stays at the ends. */
    public void changeSpeed(boolean faster) {
        selectedSpeed.set(next(speeds, selectedSpeed.get(), EWaveWidgetSpeed::getSpeed, faster));
    }

    /**
     * Sorts a copy by the numeric value and steps one place up or down, clamped to the ends. With
     * speeds 25, 10, 50 the sorted order is 10, 25, 50: from 25 going up gives 50, and from 50
     * going up stays 50. A current value that is not offered, or null, jumps to the largest when
     * going up and to the smallest when going down. An empty list returns current unchanged.
     */
    static <T> T next(List<T> values, T current, ToDoubleFunction<T> value, boolean up) {
        List<T> sorted = values.stream().sorted(Comparator.comparingDouble(value)).toList();
        if (sorted.isEmpty()) {
            return current;
        }
        int idx = sorted.indexOf(current);
        if (idx < 0) {
            return sorted.get(up ? sorted.size() - 1 : 0);
        }
        return sorted.get(Math.max(0, Math.min(sorted.size() - 1, idx + (up ? 1 : -1))));
    }

    private void updateItems() {
        // The pattern 0.## drops trailing zeros and keeps at most two decimals, so 10.0 shows as
        // 10 and 12.5 as 12.5.
        DecimalFormat format = new DecimalFormat("0.##");
        getItems().clear();
        for (EWaveWidgetAmplitude amplitude : amplitudes) {
            RadioMenuItem item = new RadioMenuItem(format.format(amplitude.getAmplitude()) + " mm/mV");
            item.setSelected(amplitude == selectedAmplitude.get());
            // The handler only sets the property; the invalidation that follows rebuilds the menu
            // and, once the tool is installed, rescales the curve group.
            item.setOnAction(e -> selectedAmplitude.set(amplitude));
            getItems().add(item);
        }
        // The separator appears only when both groups have items.
        if (!amplitudes.isEmpty() && !speeds.isEmpty()) {
            getItems().add(new SeparatorMenuItem());
        }
        for (EWaveWidgetSpeed speed : speeds) {
            RadioMenuItem item = new RadioMenuItem(format.format(speed.getSpeed()) + " mm/s");
            item.setSelected(speed == selectedSpeed.get());
            item.setOnAction(e -> selectedSpeed.set(speed));
            getItems().add(item);
        }
    }
}
