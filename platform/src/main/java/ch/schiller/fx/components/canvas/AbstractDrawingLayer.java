/*
 * Holds the common state of a drawing layer: its bounds relative to its parent, its children
 * sorted by depth, a visible flag, and the parent and canvas it is attached to. Setting bounds
 * re-places every child (by default each fills the layer) and asks the canvas for a repaint.
 * Adding or removing a child attaches or detaches it and also repaints. Painting shifts the
 * graphics to the layer's origin, lets the subclass draw its own content through drawLayer, then
 * paints the children on top in that same shifted space. Resolution lookups go up to the canvas,
 * or fall back to the screen.
 */
package ch.schiller.fx.components.canvas;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** Base of all drawing layers: bounds, children, visibility and the way up to the canvas. */
public abstract class AbstractDrawingLayer implements IDrawingLayer {

    /**
     * Children in drawing order; LayerList.list() returns a copy, so a child may add or remove
     * layers while this layer iterates.
     */
    private final LayerList layers = new LayerList();
    private final BooleanProperty visible = new SimpleBooleanProperty(this, "visible", true);
    private Rect2D bounds = Rect2D.EMPTY;
    private IDrawingLayer parent;
    /**
     * Null until this layer or an ancestor is attached to a canvas; while null, repaint requests
     * are dropped.
     */
    private FXLayeredCanvas canvas;

    protected AbstractDrawingLayer() {
        // Hiding or showing the layer repaints the whole canvas.
        visible.addListener(o -> repaintAll());
    }

    @Override
    public Rect2D getBounds() {
        return bounds;
    }

    @Override
    public void setBounds(Rect2D bounds) {
        // A null argument is stored as the empty rectangle, so getLocalBounds and paint never see
        // null.
        this.bounds = bounds == null ? Rect2D.EMPTY : bounds;
        layoutLayers();
        repaintAll();
    }

    /** Places all children. */
    protected void layoutLayers() {
        for (IDrawingLayer layer : layers.list()) {
            placeLayer(layer);
        }
    }

    /** Places one child; by default it fills this layer. */
    protected void placeLayer(IDrawingLayer layer) {
        layer.setBounds(getLocalBounds());
    }

    /** This layer's bounds in its own space: at 0, 0. */
    protected Rect2D getLocalBounds() {
        return new Rect2D(0, 0, bounds.getWidth(), bounds.getHeight());
    }

    @Override
    public IDrawingLayer getParent() {
        return parent;
    }

    @Override
    public void attach(FXLayeredCanvas canvas, IDrawingLayer parent) {
        this.canvas = canvas;
        this.parent = parent;
        for (IDrawingLayer layer : layers.list()) {
            // Children get the same canvas but this layer as parent, so a detach with null, null
            // clears the canvas of the whole subtree.
            layer.attach(canvas, this);
        }
    }

    @Override
    public void addLayer(int layerZ, IDrawingLayer layer) {
        // A layer has one parent, so it is first taken out of a different parent.
        if (layer.getParent() != null && layer.getParent() != this) {
            layer.getParent().removeLayer(layer);
        }
        // LayerList.add drops an earlier entry of the same layer, so adding it again only changes
        // its depth.
        layers.add(layerZ, layer);
        // Attached before placing, so the repaint inside the child's setBounds reaches the canvas.
        layer.attach(canvas, this);
        placeLayer(layer);
        repaintAll();
    }

    @Override
    public void removeLayer(IDrawingLayer layer) {
        if (layers.remove(layer)) {
            layer.attach(null, null);
            repaintAll();
        }
    }

    @Override
    public List<IDrawingLayer> getLayers(boolean recursive) {
        return layers.list(recursive);
    }

    @Override
    public <T> List<T> getLayers(Class<T> type, boolean recursive) {
        return layers.list(type, recursive);
    }

    @Override
    public BooleanProperty visibleProperty() {
        return visible;
    }

    public boolean isVisible() {
        return visible.get();
    }

    @Override
    public void repaintAll() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    @Override
    public void paint(IGraphicsContext graphics) {
        if (!isVisible()) {
            return;
        }
        // The outer save undoes the translation after the children are drawn. The inner save keeps
        // colour, stroke or clip changes made in drawLayer from reaching the children.
        graphics.save();
        // Child bounds are relative to this layer, so the shifts nest: a child at 10, 5 inside a
        // layer at 100, 50 is drawn at 110, 55.
        graphics.translate((float) bounds.getX(), (float) bounds.getY());
        graphics.save();
        drawLayer(graphics, getLocalBounds());
        graphics.restore();
        for (IDrawingLayer layer : layers.list()) {
            layer.paint(graphics);
        }
        graphics.restore();
    }

    /** Draws this layer's own content in its space; drawingRect is the area to draw, here all of it. */
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        // a plain group of layers draws nothing itself
    }

    /** Horizontal resolution of the canvas the layer is on, else of the layer above, else of the screen. */
    public double getDpiX() {
        if (canvas != null) {
            return canvas.getDpiX();
        }
        // Without a canvas, the parent is asked in turn. A layer whose parent is null or not an
        // AbstractDrawingLayer uses the screen value.
        return parent instanceof AbstractDrawingLayer above ? above.getDpiX() : CanvasUtils.getDpiX();
    }

    /** Vertical resolution of the canvas the layer is on, else of the layer above, else of the screen. */
    public double getDpiY() {
        if (canvas != null) {
            return canvas.getDpiY();
        }
        return parent instanceof AbstractDrawingLayer above ? above.getDpiY() : CanvasUtils.getDpiY();
    }
}
