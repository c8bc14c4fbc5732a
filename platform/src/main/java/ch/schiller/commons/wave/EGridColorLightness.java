/*
 * Defines three lightness levels for grid lines, from 92 for Lightest down to 60 for Darker.
 */
package ch.schiller.commons.wave;

/** Lightness of the grid lines, in percent (0 black, 100 white). */
public enum EGridColorLightness {
    Lightest(92),
    Normal(80),
    Darker(60);

    private final int lightness;

    EGridColorLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getLightness() {
        return lightness;
    }
}
