/*
 * Names the stroke widths for curves; the only one, Normal, is one pixel wide.
 */
package ch.schiller.commons.wave;

/** Line width of a drawn curve, in pixels. */
public enum ELineWidth {
    Normal(1.0f);

    private final float value;

    ELineWidth(float value) {
        this.value = value;
    }

    /** The stroke width in pixels. */
    public float getValue() {
        return value;
    }
}
