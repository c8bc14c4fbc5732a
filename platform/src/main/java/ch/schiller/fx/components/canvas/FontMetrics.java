/*
 * Measures text in one font by laying out a JavaFX Text node. Ascent and descent are taken once,
 * from a sample string, when the object is built. Widths come from a new node for each call.
 */
package ch.schiller.fx.components.canvas;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** Measures text drawn with one font, in pixels. */
public final class FontMetrics {

    private final Font font;
    private final float ascent;
    private final float descent;

    public FontMetrics(Font font) {
        this.font = font;
        Text text = new Text("Ag");
        text.setFont(font);
        // Layout bounds put the baseline at y = 0, so the top is negative; negating it gives the
        // ascent.
        this.ascent = (float) -text.getLayoutBounds().getMinY();
        this.descent = (float) text.getLayoutBounds().getMaxY();
    }

    /** Distance from the baseline to the top of the tallest glyphs. */
    public float getAscent() {
        return ascent;
    }

    /** Distance from the baseline to the bottom of the lowest glyphs. */
    public float getDescent() {
        return descent;
    }

    public float getLineHeight() {
        return ascent + descent;
    }

    public float computeStringWidth(String string) {
        // Null or empty text has zero width, and no node is built for it.
        if (string == null || string.isEmpty()) {
            return 0f;
        }
        Text text = new Text(string);
        text.setFont(font);
        return (float) text.getLayoutBounds().getWidth();
    }
}
