/*
 * Draws a single string inside the layer's own bounds. The alignments and insets give the anchor:
 * x from the left or right inset, and y as a baseline derived from the ascent or descent of the
 * font metrics. Every setter and both property listeners repaint, so a change shows at once. The
 * static textColor is also used by ScaleLayer to take the group's text colour.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * One line of text placed in the layer by its alignments and insets (pixels). The font size is in
 * millimetres. Without a colour of its own it takes the text colour of the curve group above it.
 */
public class TextLayer extends AbstractAbsoluteDrawingLayer {

    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);
    /**
     * No default: null means the colour comes from the curve group.
     */
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>(this, "color");
    private String text;
    private EHorizontalAlign horizontalAlign = EHorizontalAlign.LEFT;
    private EVerticalAlign verticalAlign = EVerticalAlign.TOP;
    private Insets insets = Insets.EMPTY;

    public TextLayer() {
        this(null);
    }

    public TextLayer(String text) {
        this.text = text;
        fontSize.addListener(o -> repaintAll());
        color.addListener(o -> repaintAll());
    }

    public void setText(String text) {
        this.text = text;
        repaintAll();
    }

    public void setHorizontalAlign(EHorizontalAlign horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
        repaintAll();
    }

    public void setVerticalAlign(EVerticalAlign verticalAlign) {
        this.verticalAlign = verticalAlign;
        repaintAll();
    }

    public void setInsets(Insets insets) {
        // null is stored as empty insets, so drawLayer reads them without a check.
        this.insets = insets == null ? Insets.EMPTY : insets;
        repaintAll();
    }

    /** Font size in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Font font = getFont(graphics, fontSize.get());
        FontMetrics metrics = getFontMetrics();
        Rect2D bounds = getBounds();
        // RIGHT ends the text at the right inset by its measured width; every other alignment
        // starts it at the left inset.
        float x = (float) (horizontalAlign == EHorizontalAlign.RIGHT
                ? bounds.getWidth() - insets.getRight() - metrics.computeStringWidth(text) : insets.getLeft());
        // A switch expression must cover every EVerticalAlign constant, so a new constant needs a
        // case here.
        float y = switch (verticalAlign) {
            case TOP -> (float) insets.getTop() + metrics.getAscent();
            // CENTER ignores the insets and puts the middle of the ascent-to-descent box on the
            // layer's middle. E.g. height 40, ascent 10 and descent 4 give 20 + 3 = 23.
            case CENTER -> (float) (bounds.getHeight() / 2 + (metrics.getAscent() - metrics.getDescent()) / 2);
            case BOTTOM -> (float) (bounds.getHeight() - insets.getBottom() - metrics.getDescent());
        };
        graphics.setColor(textColor(this, color.get()));
        graphics.drawString(text, font, x, y);
    }

    /** The given colour, else the text colour of the nearest curve group above the layer, else black. */
    static Color textColor(IDrawingLayer layer, Color own) {
        if (own != null) {
            return own;
        }
        // Groups without a text colour are passed over, and the search goes on up the parents.
        for (IDrawingLayer p = layer.getParent(); p != null; p = p.getParent()) {
            if (p instanceof CurveGroupLayer group && group.textColorProperty().get() != null) {
                return group.textColorProperty().get();
            }
        }
        return Color.BLACK;
    }
}
