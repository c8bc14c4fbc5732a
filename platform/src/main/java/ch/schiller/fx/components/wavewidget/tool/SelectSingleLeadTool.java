/*
 * Builds one radio item per signal of the lead configuration, in the lead order, and shows the
 * chosen signal's display name as the button text. Changes to the configuration, the order or the
 * chosen signal all rebuild the items. Choosing an item only sets selectedSignal, which on an
 * installed widget also clears the active tool.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;

/**
 * A sidebar menu choosing one lead of the lead configuration, listed in the lead order. On the
 * widget it is installed on, choosing a lead ends the active tool, whose marks belong to the old
 * lead.
 */
public class SelectSingleLeadTool extends MenuButton implements IWaveDataWidgetTool {

    private final ObjectProperty<ELeadConfiguration> leadConfiguration = new SimpleObjectProperty<>(this, "leadConfiguration");
    /**
     * Defaults to STANDARD, and a null order is read as STANDARD when the items are built.
     */
    private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>(this, "leadOrder", ELeadOrder.STANDARD);
    /**
     * The selected signal need not belong to the current configuration; the text then shows it,
     * but no item is checked.
     */
    private final ObjectProperty<ISignal> selectedSignal = new SimpleObjectProperty<>(this, "selectedSignal");

    public SelectSingleLeadTool() {
        getStyleClass().addAll("sidebar-tool", "select-single-lead-tool");
        InvalidationListener rebuild = o -> updateItems();
        leadConfiguration.addListener(rebuild);
        leadOrder.addListener(rebuild);
        selectedSignal.addListener(rebuild);
        updateItems();
    }

    public ObjectProperty<ELeadConfiguration> leadConfigurationProperty() {
        return leadConfiguration;
    }

    public ObjectProperty<ELeadOrder> leadOrderProperty() {
        return leadOrder;
    }

    public ObjectProperty<ISignal> selectedSignalProperty() {
        return selectedSignal;
    }

    public void installOn(WaveDataWidget widget, boolean defaultTool) {
        // Runs on every invalidation of the selection, including a change to null. Setting the
        // same signal object again does not invalidate the property, so the active tool stays.
        selectedSignal.addListener(o -> widget.activeToolProperty().set(null));
    }

    private void updateItems() {
        ISignal selected = selectedSignal.get();
        setText(selected == null ? "" : selected.getDisplayName());
        getItems().clear();
        ELeadConfiguration config = leadConfiguration.get();
        // Without a configuration the menu is empty, though the text still shows any selected
        // signal.
        if (config == null) {
            return;
        }
        for (ISignal signal : config.getSignals(leadOrder.get() == null ? ELeadOrder.STANDARD : leadOrder.get())) {
            RadioMenuItem item = new RadioMenuItem(signal.getDisplayName());
            // Uses equals rather than identity, so a selection taken from another signal list
            // still checks its item when the signals are equal.
            item.setSelected(signal.equals(selected));
            item.setOnAction(e -> selectedSignal.set(signal));
            getItems().add(item);
        }
    }
}
