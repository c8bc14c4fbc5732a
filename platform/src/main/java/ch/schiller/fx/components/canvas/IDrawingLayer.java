/*
 * Defines a drawing layer as a node in a tree of layers under one canvas. It covers bounds
 * relative to the parent, children ordered by depth, visibility, repaint requests, painting, and
 * attachment to a parent and canvas.
 */
package ch.schiller.fx.components.canvas;

import java.util.List;

import javafx.beans.property.BooleanProperty;

/**
 * A layer of a {@link FXLayeredCanvas}. Its bounds are relative to its parent layer (or to the canvas
 * for a top-level layer); it draws in its own space and may hold child layers, drawn after it in
 * the order of their depth.
 */
public interface IDrawingLayer {

    Rect2D getBounds();

    /** Places the layer and lays out its children. */
    void setBounds(Rect2D bounds);

    /** The layer holding this one, or null for a top-level or detached layer. */
    IDrawingLayer getParent();

    /** Adds a child; children with a higher z are drawn later, equal z in the order added. */
    void addLayer(int layerZ, IDrawingLayer layer);

    /**
     * Detaches a child; in AbstractDrawingLayer, a layer that is not a child is ignored.
     */
    void removeLayer(IDrawingLayer layer);

    /** The children, in drawing order; with recursive set, their children follow each one. */
    List<IDrawingLayer> getLayers(boolean recursive);

    /** The children (and, recursive, descendants) of the given type, in drawing order. */
    <T> List<T> getLayers(Class<T> type, boolean recursive);

    BooleanProperty visibleProperty();

    /** Asks the canvas to draw again. */
    void repaintAll();

    /** Draws the layer and its children, the graphics placed in the parent's space. */
    void paint(IGraphicsContext graphics);

    /** Called when the layer joins or leaves a parent or a canvas; passes it on to the children. */
    void attach(FXLayeredCanvas canvas, IDrawingLayer parent);

    /** The bounds in the canvas' space, adding the offsets of all parents. */
    default Rect2D getBoundsInCanvas() {
        // Each ancestor's x, y is added in turn. A layer at 10, 5 in a parent at 100, 50, itself
        // inside a layer at 20, 0, lies at 130, 55 on the canvas. A top-level layer has no parent,
        // so its bounds are returned as they are.
        Rect2D bounds = getBounds();
        for (IDrawingLayer p = getParent(); p != null; p = p.getParent()) {
            bounds = bounds.translate(p.getBounds().getX(), p.getBounds().getY());
        }
        return bounds;
    }
}
