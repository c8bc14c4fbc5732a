/*
 * Turns an anchor x into a left edge by alignment: width 40 at anchor 100 gives 100 for LEFT, 80
 * for CENTER and 60 for RIGHT.
 */
package ch.schiller.reporting.helper;

/** Horizontal alignment of a text or an image against its anchor point. */
public enum EReportAlign {
    LEFT, CENTER, RIGHT;

    /** The x of the left edge of an item of the given width placed at the anchor x. */
    public float left(float anchorX, float width) {
        switch (this) {
            case CENTER:
                return anchorX - width / 2f;
            case RIGHT:
                return anchorX - width;
            default:
                return anchorX;
        }
    }
}
