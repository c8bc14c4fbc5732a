/*
 * Declares the drawing operations layers use, independent of the canvas beneath. It covers colour,
 * stroke and dash settings, shapes, text, arrows, paths, translation, and a save/restore stack
 * that includes clipping.
 */
package ch.schiller.fx.components.canvas;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * What a drawing layer draws with. Coordinates are pixels in the layer's own space (its top left is
 * 0, 0); text is placed by its baseline.
 */
public interface IGraphicsContext {

    /** Colour of lines, fills and text. */
    void setColor(Color color);

    /** Line width in pixels. */
    void setStroke(float width);

    /** Back to a solid one pixel line. */
    void clearStroke();

    /** Dash and gap lengths in pixels; none gives a solid line. */
    void setLineDashes(double... dashes);

    Font getFont();

    void drawLine(float x1, float y1, float x2, float y2);

    /**
     * Outline only; fillRect fills the same area.
     */
    void drawRect(float x, float y, float width, float height);

    void fillRect(float x, float y, float width, float height);

    void fillOval(float x, float y, float width, float height);

    /** Draws the text with its baseline starting at x, y, in the given font. */
    void drawString(String text, Font font, float x, float y);

    /**
     * Draws a filled arrow head at x2, y2 pointing away from x1, y1, and the shaft between the
     * points when drawLine is set.
     */
    void drawArrow(float x1, float y1, float x2, float y2, float arrowLength, float arrowWidth, boolean drawLine);

    /**
     * Starts a new, empty path; moveTo and lineTo add to it, and stroke or fill draw it.
     */
    void beginPath();

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    /** Strokes the current path. */
    void stroke();

    /** Fills the current path. */
    void fill();

    /**
     * Moves the origin; it adds to earlier translations and is undone by the matching restore.
     */
    void translate(float dx, float dy);

    /** Saves colour, stroke, font, translation and clip; {@link #restore()} brings them back. */
    void save();

    /**
     * Each restore undoes the most recent save that has not yet been restored.
     */
    void restore();

    /** Limits further drawing to the rectangle, until {@link #restore()}. */
    void clip(Rect2D rect);
}
