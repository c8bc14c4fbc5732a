/*
 * Pairs a hue with a saturation for each grid colour. Grey has zero saturation, so it stays a
 * neutral grey whatever its hue.
 */
package ch.schiller.commons.wave;

/** Hue and saturation of the millimetre paper grid; the lightness comes from {@link EGridColorLightness}. */
public enum EGridColor {
    Grey(0, 0);

    private final int hue;
    private final int saturation;

    EGridColor(int hue, int saturation) {
        this.hue = hue;
        this.saturation = saturation;
    }

    /** Hue in degrees, 0 to 360. */
    public int getHue() {
        return hue;
    }

    /** Saturation in percent, 0 to 100. */
    public int getSaturation() {
        return saturation;
    }
}
