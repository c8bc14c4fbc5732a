/*
 * An immutable position and size with negative sizes clamped to zero. It offers containment,
 * offsetting, and equality by value.
 */
package ch.schiller.fx.components.canvas;

/** An immutable rectangle in pixels; the bounds of a drawing layer relative to its parent. */
public final class Rect2D {

    public static final Rect2D EMPTY = new Rect2D(0, 0, 0, 0);

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Rect2D(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        // A negative size becomes 0, so new Rect2D(5, 5, -3, 2) is 0 wide and contains no point.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getMaxX() {
        return x + width;
    }

    public double getMaxY() {
        return y + height;
    }

    /** True if the point lies inside; the left and top edges count, the right and bottom do not. */
    public boolean contains(double px, double py) {
        // Half-open: with x 0 and width 10, 0 is inside and 10 is not, so rectangles that touch
        // share no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** The same size moved by the given offset. */
    public Rect2D translate(double dx, double dy) {
        // Only the position moves; width and height stay.
        return new Rect2D(x + dx, y + dy, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Rect2D r && r.x == x && r.y == y && r.width == width && r.height == height;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 * 31 + Double.hashCode(y) * 31 * 31 + Double.hashCode(width) * 31
                + Double.hashCode(height);
    }

    @Override
    public String toString() {
        return "Rect2D[" + x + ", " + y + ", " + width + " x " + height + "]";
    }
}
