package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import javafx.scene.input.MouseEvent;

/**
 * A tool working on a wave widget. The widget hands its mouse events to its active tool, or to its
 * default tool while none is active.
 */
public interface IWaveDataWidgetTool {

    /** A mouse event on the widget while this tool handles the mouse. */
    default void handleMouse(WaveDataWidget widget, MouseEvent event) {
    }

    /** Called when the tool stops handling the widget's mouse: it removes what it shows. */
    default void reset() {
    }

    /** Makes the tool the widget's active tool, or not. */
    default void setActive(boolean active) {
    }
}
