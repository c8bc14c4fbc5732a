/*
 * Curve line widths in points, which the graphics context converts to millimetre units before
 * drawing.
 */
package ch.schiller.reporting;

/** Width of the curve lines of a report, in points. */
public enum ELineWidth {
    THIN(0.5f),
    NORMAL(0.75f),
    THICK(1.2f);

    private final float value;

    ELineWidth(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
