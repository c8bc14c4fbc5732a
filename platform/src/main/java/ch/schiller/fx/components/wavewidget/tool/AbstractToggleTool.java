/*
 * Keeps a toggle button's selected state and the widget's active tool in step in both directions:
 * selecting the button makes it the active tool, and a change of active tool selects only the
 * button that now matches. installOn must come first, because the selection listener ignores
 * changes while no widget is set. Subclasses add their drawing layers in installed.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import javafx.geometry.Point2D;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.SVGPath;

/**
 * A sidebar toggle for a mouse tool of a wave widget: selecting it makes it the widget's active tool,
 * and it is deselected when another tool becomes active.
 */
public abstract class AbstractToggleTool extends ToggleButton implements IWaveDataWidgetTool {

    private WaveDataWidget widget;

    /**
     * @param styleClass the tool's own style class
     * @param glyph the SVG path of its 16 x 16 icon
     */
    protected AbstractToggleTool(String styleClass, String glyph) {
        getStyleClass().addAll("sidebar-tool", styleClass);
        SVGPath icon = new SVGPath();
        icon.setContent(glyph);
        icon.getStyleClass().add("tool-glyph");
        setGraphic(icon);
        selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (widget == null) {
                return;
            }
            if (newValue) {
                widget.activeToolProperty().set(this);
            } else if (widget.activeToolProperty().get() == this) {
                widget.activeToolProperty().set(null);
            }
        });
    }

    /**
     * Installs the tool on the widget.
     *
     * @param defaultTool makes it the tool that handles the mouse while no tool is active
     */
    public void installOn(WaveDataWidget widget, boolean defaultTool) {
        this.widget = widget;
        if (defaultTool) {
            widget.setDefaultTool(this);
        }
        // Setting the same selected value fires no change, so the two listeners do not loop.
        widget.activeToolProperty().addListener((obs, oldValue, newValue) -> setSelected(newValue == this));
        installed(widget);
    }

    /** Called once the tool is on the widget. */
    protected void installed(WaveDataWidget widget) {
    }

    protected WaveDataWidget getWidget() {
        return widget;
    }

    @Override
    public void setActive(boolean active) {
        setSelected(active);
    }

    /** The event's position in the canvas' space. */
    protected Point2D toCanvas(MouseEvent event) {
        // Requires installOn first, because the widget is read without a null check.
        return widget.getLayeredCanvas().sceneToLocal(event.getSceneX(), event.getSceneY());
    }
}
