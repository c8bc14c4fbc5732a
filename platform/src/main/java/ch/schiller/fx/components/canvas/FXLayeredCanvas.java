/*
 * Hosts one unmanaged JavaFX canvas, sizes it to this region during layout, and paints the
 * top-level layers into it in depth order. Layers request repaints through repaint, which
 * collapses any number of requests into a single paintNow on the FX thread. A layout pass resizes
 * the canvas, gives every top-level layer the full size when that size changed, and paints at
 * once.
 */
package ch.schiller.fx.components.canvas;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Region;

/**
 * A region that draws its layers, in the order of their depth, on one JavaFX canvas of its size.
 * Each top-level layer fills the region. Repaints asked for by the layers are gathered and done
 * once on the FX thread.
 */
public class FXLayeredCanvas extends Region {

    private final Canvas canvas = new Canvas();
    private final LayerList layers = new LayerList();
    private final double dpiX;
    private final double dpiY;
    /**
     * True from the first repaint request until paintNow runs; requests in between are ignored.
     */
    private boolean repaintPending;

    public FXLayeredCanvas(double dpiX, double dpiY) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        // Unmanaged, so the region's own layout does not size the canvas; layoutChildren does.
        canvas.setManaged(false);
        getChildren().add(canvas);
    }

    public double getDpiX() {
        return dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    public void addLayer(int layerZ, IDrawingLayer layer) {
        if (layer.getParent() != null) {
            layer.getParent().removeLayer(layer);
        }
        layers.add(layerZ, layer);
        layer.attach(this, null);
        // A top-level layer fills the region. Before the region has a size this is 0 x 0; the next
        // layout that changes the canvas size sets the real bounds.
        layer.setBounds(new Rect2D(0, 0, getWidth(), getHeight()));
        repaint();
    }

    /** Draws all layers again soon, once however often it is asked before. */
    public void repaint() {
        if (repaintPending) {
            return;
        }
        repaintPending = true;
        Platform.runLater(this::paintNow);
    }

    @Override
    protected void layoutChildren() {
        double width = snapSizeX(getWidth());
        double height = snapSizeY(getHeight());
        // Layers are re-placed only when the snapped size really differs from the canvas size.
        if (canvas.getWidth() != width || canvas.getHeight() != height) {
            canvas.setWidth(width);
            canvas.setHeight(height);
            Rect2D bounds = new Rect2D(0, 0, width, height);
            for (IDrawingLayer layer : layers.list()) {
                layer.setBounds(bounds);
            }
        }
        paintNow();
    }

    /** Draws all layers now. */
    public void paintNow() {
        // Cleared before painting, so a repaint requested while layers paint schedules another
        // pass.
        repaintPending = false;
        IGraphicsContext graphics = new FXGraphicsContext(canvas.getGraphicsContext2D());
        // The whole canvas is cleared, so nothing from the previous paint remains under the
        // layers.
        canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        for (IDrawingLayer layer : layers.list()) {
            layer.paint(graphics);
        }
    }

    @Override
    protected double computePrefWidth(double height) {
        return 200;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 150;
    }
}
