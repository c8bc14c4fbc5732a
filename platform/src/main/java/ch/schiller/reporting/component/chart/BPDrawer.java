/*
 * Places each blood pressure reading at its time on x and its values on y, using the chart's
 * origin and scales. It draws a vertical line between the two values with a triangle at each end.
 * The same symbol is reused for a legend sample. Colour, width and fill come from the BPCurve, and
 * the fill colour is reset to black after every reading.
 */
package ch.schiller.reporting.component.chart;

import ch.schiller.commons.Pair;
import ch.schiller.reporting.IGraphicsContext;

import java.io.IOException;

/**
 * Draws blood pressure readings into a chart whose value axis starts at 0 mmHg: a line from the
 * diastolic to the systolic value, closed by a triangle pointing down at the systolic and one pointing
 * up at the diastolic value.
 */
public final class BPDrawer {

    /**
     * Height of each triangle in millimetres, and half the gap between the two values of the
     * legend symbol.
     */
    private static final float SYMBOL = 1.2f;

    private final float absX;
    private final float absY;
    private final float xScale;
    private final float yScale;

    public BPDrawer(float absX, float absY, float xScale, float yScale) {
        this.absX = absX;
        this.absY = absY;
        this.xScale = xScale;
        this.yScale = yScale;
    }

    public void drawBPSamples(IGraphicsContext context, BPCurve curve) throws IOException {
        if (curve == null) {
            return;
        }
        for (Pair<Integer, BPSample> reading : curve.getSamples()) {
            BPSample sample = reading.getValue();
            // A reading without a time or without either value is skipped, not drawn half.
            if (reading.getKey() == null || sample == null || sample.getSystolic() == null || sample.getDiastolic() == null) {
                continue;
            }
            float x = absX + reading.getKey() * xScale;
            // Values are taken as mmHg above absY. For example, systolic 120 at a yScale of 0.25
            // lands 30 mm above the origin.
            drawReading(context, x, absY + sample.getSystolic() * yScale, absY + sample.getDiastolic() * yScale, curve);
        }
    }

    /** A line from (x1, y1) to (x2, y2) with a reading symbol in its middle, as in a legend. */
    public void drawBPLine(IGraphicsContext context, float x1, float y1, float x2, float y2, BPCurve curve) throws IOException {
        context.setStrokingColor(curve.getColor());
        context.setLineWidth(curve.getWidth());
        context.moveTo(x1, y1);
        context.lineTo(x2, y2);
        context.stroke();
        float x = (x1 + x2) / 2f;
        float y = (y1 + y2) / 2f;
        // The legend symbol spans 2 * SYMBOL around the midpoint of the line, systolic above.
        drawReading(context, x, y + SYMBOL, y - SYMBOL, curve);
    }

    private void drawReading(IGraphicsContext context, float x, float systolic, float diastolic, BPCurve curve) throws IOException {
        context.setStrokingColor(curve.getColor());
        context.setNonstrokingColor(curve.getColor());
        context.setLineWidth(curve.getWidth());
        context.setLineJoinStyle(0);
        context.moveTo(x, systolic);
        context.lineTo(x, diastolic);
        context.stroke();
        // A positive size puts the base above the systolic point, so that triangle points down
        // onto it. The negative size at the diastolic point puts its base below, so it points up.
        triangle(context, x, systolic, SYMBOL, curve.isFilled());
        triangle(context, x, diastolic, -SYMBOL, curve.isFilled());
        context.setNonstrokingColor(java.awt.Color.BLACK);
    }

    /** A triangle with its tip at (x, y), opening upwards for a positive size. */
    private static void triangle(IGraphicsContext context, float x, float y, float size, boolean filled) throws IOException {
        context.moveTo(x, y);
        // The base is 1.2 times the height, so 0.72 mm to each side for the default size.
        context.lineTo(x - Math.abs(size) / 2f * 1.2f, y + size);
        context.lineTo(x + Math.abs(size) / 2f * 1.2f, y + size);
        // Returning to the tip closes the outline before it is filled or stroked.
        context.lineTo(x, y);
        if (filled) {
            context.fillAndStroke();
        } else {
            context.stroke();
        }
    }
}
