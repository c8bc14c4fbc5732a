/*
 * Reports the primary screen's resolution and converts millimetres to pixels at a given
 * resolution. When the screen cannot be queried or reports no positive value, DEFAULT_DPI is used.
 */
package ch.schiller.fx.components.canvas;

import javafx.stage.Screen;

/** Screen resolution and millimetre conversions for drawing at true size. */
public final class CanvasUtils {

    /** Used when no screen can be asked, for example before the toolkit runs. */
    public static final double DEFAULT_DPI = 96d;
    private static final double MM_PER_INCH = 25.4d;

    private CanvasUtils() {
    }

    /** Horizontal dots per inch of the primary screen. */
    public static double getDpiX() {
        return screenDpi();
    }

    /** Vertical dots per inch of the primary screen; JavaFX reports one value for both axes. */
    public static double getDpiY() {
        return screenDpi();
    }

    /**
     * One inch is 25.4 mm, so 10 mm at 96 dpi gives 10 * 96 / 25.4 ≈ 37.8 pixels.
     */
    public static double millimeterInPixel(double millimeter, double dpi) {
        return millimeter * dpi / MM_PER_INCH;
    }

    private static double screenDpi() {
        try {
            double dpi = Screen.getPrimary().getDpi();
            return dpi > 0 ? dpi : DEFAULT_DPI;
        } catch (RuntimeException | Error e) {
            return DEFAULT_DPI;
        }
    }
}
