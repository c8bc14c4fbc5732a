/*
 * Page sizes in millimetres; the only value is A4 landscape, 297 mm wide and 210 mm high, which is
 * portrait with width and height swapped.
 */
package ch.schiller.reporting;

/** Orientation of a report page; the paper is A4. */
public enum EOrientation {
    LANDSCAPE(297f, 210f);

    private final float width;
    private final float height;

    EOrientation(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Page width in millimetres. */
    public float getWidth() {
        return width;
    }

    /** Page height in millimetres. */
    public float getHeight() {
        return height;
    }
}
