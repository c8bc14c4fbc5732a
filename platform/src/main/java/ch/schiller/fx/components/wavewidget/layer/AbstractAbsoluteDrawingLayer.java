/*
 * Turns physical paper scales into pixels for drawing layers: the speed (mm/s) and amplitude (mm
 * per unit), taken with the layer's DPI, give pixels per second and per unit. A value left unset
 * (NaN) is inherited from the nearest ancestor of this type, and from the fixed defaults when
 * there is none. The setters re-lay out and repaint, because pixel sizes change. The class also
 * caches a font sized in millimetres, with its metrics, for subclasses that draw text.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.fx.components.canvas.AbstractDrawingLayer;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import javafx.scene.text.Font;

/**
 * A layer drawn at true size: the speed in mm per second and the amplitude in mm per unit turn
 * times and values into pixels on the canvas' resolution. A layer that sets neither takes them
 * from the nearest such layer above it, else the defaults of 25 mm/s and 10 mm per unit.
 */
public abstract class AbstractAbsoluteDrawingLayer extends AbstractDrawingLayer {

    public static final double DEFAULT_MM_PER_SECOND = 25d;
    public static final double DEFAULT_MM_PER_Y = 10d;

    /**
     * NaN means "not set, inherit"; setting NaN again restores inheritance.
     */
    private double mmPerSecond = Double.NaN;
    private double mmPerY = Double.NaN;
    private String fontFamily;
    private double fontSize;
    private Font font;
    private FontMetrics fontMetrics;

    public double getMmPerSecond() {
        if (!Double.isNaN(mmPerSecond)) {
            return mmPerSecond;
        }
        AbstractAbsoluteDrawingLayer above = above();
        // The ancestor's getter inherits in turn, so the chain resolves to the nearest explicit
        // value or to the default.
        return above != null ? above.getMmPerSecond() : DEFAULT_MM_PER_SECOND;
    }

    public void setMmPerSecond(double mmPerSecond) {
        this.mmPerSecond = mmPerSecond;
        // Layout comes before repaint so that the new pixel sizes are in place when drawing.
        layoutLayers();
        repaintAll();
    }

    public double getMmPerY() {
        if (!Double.isNaN(mmPerY)) {
            return mmPerY;
        }
        AbstractAbsoluteDrawingLayer above = above();
        return above != null ? above.getMmPerY() : DEFAULT_MM_PER_Y;
    }

    public void setMmPerY(double mmPerY) {
        this.mmPerY = mmPerY;
        layoutLayers();
        repaintAll();
    }

    private AbstractAbsoluteDrawingLayer above() {
        // Starts at the parent and skips parents of other types.
        for (IDrawingLayer layer = getParent(); layer != null; layer = layer.getParent()) {
            if (layer instanceof AbstractAbsoluteDrawingLayer absolute) {
                return absolute;
            }
        }
        return null;
    }

    public double getPixelPerCentimeterX() {
        // Pixels for 10 mm at the horizontal DPI.
        return CanvasUtils.millimeterInPixel(10, getDpiX());
    }

    public double getPixelPerCentimeterY() {
        return CanvasUtils.millimeterInPixel(10, getDpiY());
    }

    /** Horizontal pixels for one second. */
    public double getPixelPerSecond() {
        return CanvasUtils.millimeterInPixel(getMmPerSecond(), getDpiX());
    }

    /** Vertical pixels for one unit of the amplitude scale, for example one millivolt. */
    public double getPixelPerY() {
        return CanvasUtils.millimeterInPixel(getMmPerY(), getDpiY());
    }

    /** The width in pixels of the given time. */
    public double getMillisecondsInPixel(double milliseconds) {
        // With 100 pixels per second, 200 ms gives 20 pixels.
        return milliseconds * getPixelPerSecond() / 1000d;
    }

    /** The time in milliseconds of the given width in pixels. */
    public double getPixelInMilliseconds(double pixel) {
        // Inverse of getMillisecondsInPixel: with 100 pixels per second, 20 pixels give 200 ms.
        return pixel * 1000d / getPixelPerSecond();
    }

    /** The context's font family at a size in millimetres; kept with its metrics for the next call. */
    protected Font getFont(IGraphicsContext graphics, double sizeInMm) {
        String family = graphics.getFont().getFamily();
        double size = CanvasUtils.millimeterInPixel(sizeInMm, getDpiY());
        // The font and its metrics are rebuilt only when the family or pixel size changes; the
        // size is compared exactly.
        if (font == null || size != fontSize || !family.equals(fontFamily)) {
            fontFamily = family;
            fontSize = size;
            font = Font.font(family, size);
            fontMetrics = new FontMetrics(font);
        }
        return font;
    }

    /** The metrics of the font last returned by {@link #getFont}. */
    protected FontMetrics getFontMetrics() {
        // Null until getFont has been called; call it after getFont for the same context and size.
        return fontMetrics;
    }

    @Override
    protected abstract void drawLayer(IGraphicsContext graphics, Rect2D drawingRect);
}
