/*
 * Keeps the newest samples of one lead in a ring buffer of values and validity flags, and draws it
 * as a sweep. addSamples writes at writePosition and wraps it modulo the capacity. drawLayer draws
 * the new sweep up to writePosition and, once the buffer is full, the older sweep after the gap.
 * Both first call ensureCapacity, which reallocates and empties the buffer whenever the capacity
 * computed from width, speed and frequency has changed, so stored indices never map to a wrong x.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

/**
 * Draws a lead as it arrives, like a monitor: the curve is written from left to right and, on
 * reaching the right end, starts again at the left over the old curve, with a small gap erased
 * ahead of the write position. The layer keeps as many samples as fit its width at its speed;
 * a change of width, speed or frequency starts it empty.
 */
public class StreamingEcgLayer extends ECGCurveLayer {

    /** Width of the erased gap ahead of the write position. */
    private static final double GAP_MM = 3d;

    /**
     * Parallel arrays of equal length, the capacity; index i is drawn at the curve start plus i
     * times the pixels per sample.
     */
    private float[] values = new float[0];
    private boolean[] valid = new boolean[0];
    private int writePosition;
    private int filled;

    public StreamingEcgLayer(ISignal lead) {
        super(lead);
    }

    /** Appends the lead's samples of the block; blocks without the lead are ignored. */
    public void addSamples(ISampleList2D block) {
        if (block == null || !block.getMetaData().containsSignal(getLead())) {
            return;
        }
        ensureCapacity();
        // A capacity of 0, with no positive frequency or speed yet, drops the whole block.
        if (values.length == 0) {
            return;
        }
        ISampleList list = block.getSampleList(getLead());
        double factor = getValueFactor(list);
        for (int idx = 0; idx < list.getSampleCount(); idx++) {
            valid[writePosition] = list.isSampleValid(idx);
            values[writePosition] = (float) (list.getValue(idx) * factor);
            writePosition = (writePosition + 1) % values.length;
            // After the first wrap, filled stays at the capacity, and from then on the whole
            // buffer is drawn.
            filled = Math.min(filled + 1, values.length);
        }
        repaintAll();
    }

    /** Forgets all samples; the next one is written at the left end. */
    public void clearData() {
        // The arrays are kept. With filled at 0 nothing is drawn, and older entries are drawn
        // again only after a full new sweep has overwritten them.
        writePosition = 0;
        filled = 0;
        repaintAll();
    }

    /** The number of samples the layer holds when full. */
    int getCapacity() {
        double hz = CurveMath.hertz(getSamplingFrequency());
        double pps = getPixelPerSecond();
        // E.g. a 1000 px curve at 100 px/s and 500 Hz holds floor(1000 / 100 × 500) = 5000
        // samples; a zero or negative frequency or speed gives 0.
        return hz <= 0 || pps <= 0 ? 0 : (int) Math.floor(getCurveWidth() / pps * hz);
    }

    /** Index in the sweep at which the next sample is written. */
    int getWritePosition() {
        return writePosition;
    }

    /** Number of samples held, up to the capacity. */
    int getFilled() {
        return filled;
    }

    /** The x of the write position. */
    double getCursorX() {
        // Sample index times pixels per sample, e.g. 2500 × 100 / 500 = 500 px right of the curve
        // start.
        return getCurveStart() + writePosition * getPixelPerSecond() / CurveMath.hertz(getSamplingFrequency());
    }

    private void ensureCapacity() {
        int capacity = getCapacity();
        if (capacity != values.length) {
            values = new float[capacity];
            valid = new boolean[capacity];
            writePosition = 0;
            filled = 0;
        }
    }

    @Override
    protected void paintCurve(IGraphicsContext graphics, Rect2D redrawRect, ISampleList localSampleList) {
        // the streaming layer draws its own buffer, see drawLayer
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        super.drawLayer(graphics, drawingRect);
        // Checked here as well, since width or speed can change without new samples arriving.
        ensureCapacity();
        if (filled == 0) {
            return;
        }
        double pixelPerSample = getPixelPerSecond() / CurveMath.hertz(getSamplingFrequency());
        // Gap width in samples, rounded up: if 3 mm are 12 px and a sample takes 0.2 px, the 60
        // samples after writePosition are skipped.
        int gap = (int) Math.ceil(CanvasUtils.millimeterInPixel(GAP_MM, getDpiX()) / pixelPerSample);
        graphics.setColor(leadColorProperty().get());
        graphics.setStroke(getLineWidth().getValue());
        graphics.beginPath();
        int segments = addSweep(graphics, 0, writePosition, pixelPerSample);
        // Before the first wrap, the part after writePosition holds no samples yet, so only the
        // new sweep is drawn.
        if (filled == values.length) {
            segments += addSweep(graphics, Math.min(values.length, writePosition + gap), values.length, pixelPerSample);
        }
        if (segments > 0) {
            graphics.stroke();
        }
        graphics.clearStroke();
    }

    /**
     * Adds samples [from, to) to the open path and returns the number of line segments. An invalid
     * sample breaks the line, and the next valid one starts a new subpath with moveTo, so a lone
     * valid sample adds no segment.
     */
    private int addSweep(IGraphicsContext graphics, int from, int to, double pixelPerSample) {
        double ppy = getPixelPerY();
        int segments = 0;
        boolean previousValid = false;
        for (int idx = from; idx < to; idx++) {
            if (!valid[idx]) {
                previousValid = false;
                continue;
            }
            float x = (float) (getCurveStart() + idx * pixelPerSample);
            float y = (float) CurveMath.yForValue(values[idx], getBaseLine(), ppy);
            if (previousValid) {
                graphics.lineTo(x, y);
                segments++;
            } else {
                graphics.moveTo(x, y);
            }
            previousValid = true;
        }
        return segments;
    }
}
