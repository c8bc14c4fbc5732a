/*
 * Holds one series of blood pressure readings together with how it is drawn and captioned. Each
 * entry pairs a time with a reading. BPDrawer reads the entries and the colour, width and fill
 * flag, and the caption methods use the name, unit and colour through ICurveLabel.
 */
package ch.schiller.reporting.component.chart;

import ch.schiller.commons.Pair;

import java.awt.Color;
import java.util.List;

/** Blood pressure readings of a chart, each at its time in milliseconds from the start of the recording. */
public final class BPCurve implements ICurveLabel {

    /** Colour of the readings the device took by itself. */
    public static final Color AUTO_CURVECOLOR = new Color(200, 30, 30);
    /** Colour of the readings entered by hand. */
    public static final Color MAN_CURVECOLOR = new Color(150, 60, 170);

    private final List<Pair<Integer, BPSample>> samples;
    private final Color color;
    private final float width;
    private final boolean filled;
    private final String name;
    private final String unit;

    public BPCurve(List<Pair<Integer, BPSample>> samples, Color color, float width, boolean filled, String name, String unit) {
        // List.copyOf gives an unmodifiable copy and throws on a null list or a null entry. A Pair
        // whose key or value is null is still accepted here; the drawer skips such entries.
        this.samples = List.copyOf(samples);
        this.color = color;
        this.width = width;
        this.filled = filled;
        this.name = name;
        this.unit = unit;
    }

    public List<Pair<Integer, BPSample>> getSamples() {
        return samples;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /** Line width in points. */
    public float getWidth() {
        return width;
    }

    /** True when the symbols are filled, false for outlines. */
    public boolean isFilled() {
        return filled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUnit() {
        return unit;
    }
}
