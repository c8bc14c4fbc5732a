/*
 * Container layer that places its children through an optional layout, or else by the base class's
 * default placement. setLayout applies the new layout at once, and every layout pass ends in a
 * repaint.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.fx.components.canvas.AbstractDrawingLayer;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.wavewidget.layout.AbstractLayerLayout;

/** A layer that only holds other layers, placed by its layout (or each filling the group). */
public class GroupLayer extends AbstractDrawingLayer {

    private AbstractLayerLayout layout;

    public void setLayout(AbstractLayerLayout layout) {
        this.layout = layout;
        layoutLayers();
    }

    @Override
    public void layoutLayers() {
        if (layout == null) {
            super.layoutLayers();
        } else {
            layout.layout(this);
        }
        repaintAll();
    }

    @Override
    protected void placeLayer(IDrawingLayer layer) {
        if (layout == null) {
            super.placeLayer(layer);
        } else {
            // With a layout set, placing a single child reruns the layout for all children.
            layout.layout(this);
        }
    }
}
