/*
 * Converts AWT colours to JavaFX colours channel by channel; AWT alpha runs from 0 to 255 and is
 * divided by 255, so 128 becomes an opacity of about 0.502.
 */
package ch.schiller.fx.components.converter;

import javafx.scene.paint.Color;

/** Turns AWT colours (used by the reports) into JavaFX colours. */
public final class AwtToFxColorConverter {

    private AwtToFxColorConverter() {
    }

    /** The same colour with the same opacity; null stays null. */
    public static Color convert(java.awt.Color color) {
        return color == null ? null
                : Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
    }
}
