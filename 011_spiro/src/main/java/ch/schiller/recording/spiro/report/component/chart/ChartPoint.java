/*
 * Immutable marker at a position given in axis units, with a color and a side length.
 * AbstractReportChart draws it as a filled square around that position, measured from the zero
 * position.
 */
package ch.schiller.recording.spiro.report.component.chart;

import java.awt.Color;

public final class ChartPoint {
    /**
     * Every instance uses this side length. Only the color can be chosen.
     */
    private static final float POINT_WIDTH = 2.0f;
    private static final Color POINT_COLOR = new Color(106, 124, 142);
    private final float x;
    private final float y;
    private final Color color;
    private final float width;

    /**
     * The Float arguments are unboxed into primitive fields, so a null x or y throws
     * NullPointerException. This constructor uses the default gray color.
     */
    public ChartPoint(final Float x, final Float y) {
        this.x = x;
        this.y = y;
        this.color = POINT_COLOR;
        this.width = POINT_WIDTH;
    }

    public ChartPoint(final Float x, final Float y, final Color color) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.width = POINT_WIDTH;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
