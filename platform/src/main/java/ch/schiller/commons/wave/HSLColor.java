/*
 * Converts hue, saturation and lightness into an opaque ARGB integer or a hex string. It uses the
 * piecewise HSL model, with one helper call for each colour channel.
 */
package ch.schiller.commons.wave;

/** Conversions of colours given as hue (degrees), saturation and lightness (percent). */
public final class HSLColor {

    private HSLColor() {
    }

    /** Returns the opaque colour as an ARGB integer. Values out of range are clamped. */
    public static int convertHSLtoARGB(int hue, int saturation, int lightness) {
        // Hue wraps into 0 to 359 even when negative, so -30 becomes 330 before it is scaled to 0
        // to 1. Saturation and lightness are clamped to 0 to 100.
        double h = (((hue % 360) + 360) % 360) / 360d;
        double s = Math.max(0, Math.min(100, saturation)) / 100d;
        double l = Math.max(0, Math.min(100, lightness)) / 100d;
        // For example, Grey at lightness 80 has s equal to 0, so q and p are both 0.8, every
        // channel is 204, and the result is #cccccc.
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        int r = channel(p, q, h + 1 / 3d);
        int g = channel(p, q, h);
        int b = channel(p, q, h - 1 / 3d);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Returns the colour as {@code #rrggbb}. */
    public static String convertHSLtoHEX(int hue, int saturation, int lightness) {
        return String.format("#%06x", convertHSLtoARGB(hue, saturation, lightness) & 0xFFFFFF);
    }

    /**
     * First shifts t by a whole turn into 0 to 1. Around the hue circle the value then ramps up
     * from p to q, holds q, ramps back down and holds p.
     */
    private static int channel(double p, double q, double t) {
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        double value;
        if (t < 1 / 6d) {
            value = p + (q - p) * 6 * t;
        } else if (t < 1 / 2d) {
            value = q;
        } else if (t < 2 / 3d) {
            value = p + (q - p) * (2 / 3d - t) * 6;
        } else {
            value = p;
        }
        return (int) Math.round(value * 255);
    }
}
