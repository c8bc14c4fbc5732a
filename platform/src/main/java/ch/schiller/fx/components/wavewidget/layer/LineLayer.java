/*
 * Draws labelled horizontal reference lines across the layer's full width. Each line sits at a
 * fixed value, converted into the parent curve layer's y resolution and placed with this layer's
 * base line and pixel scale. Lines are only ever added through addLine, and each addition or font
 * size change repaints.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Horizontal reference lines at given values above the base line of the curve layer it belongs to,
 * each labelled at its right end.
 */
public class LineLayer extends AbstractAbsoluteDrawingLayer implements ILayerWithBaseLine {

    public static final Color LINE_COLOR = Color.web("#6a7c8e");

    /**
     * The value keeps its own resolution, so conversion happens at drawing time against whatever
     * resolution the curve has then.
     */
    private record Line(int value, EResolution resolution, String label) {
    }

    private final List<Line> lines = new ArrayList<>();
    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);
    private int baseLine;

    public LineLayer() {
        fontSize.addListener(o -> repaintAll());
    }

    /** Adds a line at the value, given at the resolution (e.g. 40 at micro for 40 µV). */
    public void addLine(int value, EResolution resolution, String label) {
        lines.add(new Line(value, resolution, label));
        repaintAll();
    }

    /** Font size of the labels in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    @Override
    public void setBounds(Rect2D bounds, int baseLine) {
        this.baseLine = baseLine;
        setBounds(bounds);
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        // Without a curve-layer parent, values are converted to milli.
        EResolution yResolution = getParent() instanceof ECGCurveLayer curve ? curve.getYResolution() : EResolution.MILLI;
        Font font = getFont(graphics, fontSize.get());
        FontMetrics metrics = getFontMetrics();
        float width = (float) getBounds().getWidth();
        graphics.setColor(LINE_COLOR);
        for (Line line : lines) {
            float y = (float) CurveMath.yForValue(line.resolution().convertToResolution(yResolution, (double) line.value()),
                    baseLine, getPixelPerY());
            graphics.drawLine(0, y, width, y);
            if (line.label() != null) {
                // The label is right-aligned two pixels from the right edge, with its baseline two
                // pixels above the line; a null label draws the line alone.
                graphics.drawString(line.label(), font, width - metrics.computeStringWidth(line.label()) - 2, y - 2);
            }
        }
    }
}
