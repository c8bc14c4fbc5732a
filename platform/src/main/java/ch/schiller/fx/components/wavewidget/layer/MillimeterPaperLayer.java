/*
 * Paints a millimetre grid scaled by the horizontal and vertical dpi given at construction, and
 * returns those values from getDpiX and getDpiY in place of the inherited ones. drawLayer fills
 * the background, then draws the one-millimetre lines and over them the five-millimetre lines.
 * Each line colour takes hue and saturation from the grid colour and a lightness computed from the
 * lightness setting, mirrored when inverted. Any property change repaints.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.HSLColor;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * ECG paper at true size: the background colour with lines every millimetre and stronger lines
 * every five. The grid colour gives hue and saturation, the lightness the lines' lightness (the
 * millimetre lines halfway between it and the background); inverted, the lightness counts from
 * black, for dark backgrounds. Without a grid colour only the background is drawn.
 */
public class MillimeterPaperLayer extends AbstractAbsoluteDrawingLayer {

    /**
     * Fixed at construction; the grid steps come from these values, so the paper's scale depends
     * on them matching the device.
     */
    private final double dpiX;
    private final double dpiY;
    private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>(this, "backgroundColor", Color.WHITE);
    private final ObjectProperty<EGridColor> gridColor = new SimpleObjectProperty<>(this, "gridColor", EGridColor.Grey);
    private final ObjectProperty<EGridColorLightness> gridColorLightness =
            new SimpleObjectProperty<>(this, "gridColorLightness", EGridColorLightness.Normal);
    private final BooleanProperty invertLightness = new SimpleBooleanProperty(this, "invertLightness");

    public MillimeterPaperLayer(double dpiX, double dpiY) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        InvalidationListener repaint = o -> repaintAll();
        backgroundColor.addListener(repaint);
        gridColor.addListener(repaint);
        gridColorLightness.addListener(repaint);
        invertLightness.addListener(repaint);
    }

    public ObjectProperty<Color> backgroundColorProperty() {
        return backgroundColor;
    }

    public ObjectProperty<EGridColor> gridColorProperty() {
        return gridColor;
    }

    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
        return gridColorLightness;
    }

    public BooleanProperty invertLightnessProperty() {
        return invertLightness;
    }

    @Override
    public double getDpiX() {
        return dpiX;
    }

    @Override
    public double getDpiY() {
        return dpiY;
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        float width = (float) getBounds().getWidth();
        float height = (float) getBounds().getHeight();
        // A null background leaves whatever lies below visible under the grid.
        if (backgroundColor.get() != null) {
            graphics.setColor(backgroundColor.get());
            graphics.fillRect(0, 0, width, height);
        }
        EGridColor color = gridColor.get();
        if (color == null) {
            return;
        }
        // A null lightness falls back to Normal.
        int lightness = gridColorLightness.get() == null ? EGridColorLightness.Normal.getLightness()
                : gridColorLightness.get().getLightness();
        // The minor lines sit halfway between the lightness and 100; e.g. 60 gives 80, so they are
        // paler than the major lines.
        int minorLightness = (lightness + 100) / 2;
        if (invertLightness.get()) {
            // Inverting mirrors both around 50: 60 and 80 become 40 and 20, so the minor lines now
            // lie nearer black.
            lightness = 100 - lightness;
            minorLightness = 100 - minorLightness;
        }
        // Minor lines come first, so the five-millimetre lines paint over them where they
        // coincide.
        drawLines(graphics, hsl(color, minorLightness), width, height, 1);
        drawLines(graphics, hsl(color, lightness), width, height, 5);
    }

    private void drawLines(IGraphicsContext graphics, Color color, float width, float height, int everyMm) {
        graphics.setColor(color);
        double stepX = CanvasUtils.millimeterInPixel(everyMm, dpiX);
        double stepY = CanvasUtils.millimeterInPixel(everyMm, dpiY);
        // Steps are fractional pixels summed in double, so lines keep their true spacing across
        // the width instead of drifting from rounding each step.
        for (double x = 0; x <= width; x += stepX) {
            // Floor plus 0.5 centres a one-pixel line on a pixel, so it is drawn sharp instead of
            // blurred over two pixels.
            float snapped = (float) (Math.floor(x) + 0.5);
            graphics.drawLine(snapped, 0, snapped, height);
        }
        for (double y = 0; y <= height; y += stepY) {
            float snapped = (float) (Math.floor(y) + 0.5);
            graphics.drawLine(0, snapped, width, snapped);
        }
    }

    private static Color hsl(EGridColor color, int lightness) {
        // Only red, green and blue are taken from the packed ARGB int, from bits 16–23, 8–15 and
        // 0–7; alpha is dropped, so the colour is opaque.
        int argb = HSLColor.convertHSLtoARGB(color.getHue(), color.getSaturation(), lightness);
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }
}
