/*
 * Paints one flow-volume curve onto a canvas. The volume and flow signals are located by signal
 * type, converted to unit resolution and mapped through the shared axes, then joined into a single
 * stroked polyline. The layer never clears itself, so callers clear it before a full redraw or
 * pass an overlapping segment when appending.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;

public final class OnlineFvLayer extends AbstractSpirometryLayer {

    public OnlineFvLayer(NumberAxis xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis);
    }

    public void draw(final ISampleList2D data) {
        final int volumeSignalIdx = data.getMetaData().getSignalIdx(EECGSignal.SPIRO_VOLUME);
        final Resolution volumeResolution = data.getMetaData().getSignalMetaData(volumeSignalIdx).getResolution();
        final int flowSignalIdx = data.getMetaData().getSignalIdx(EECGSignal.SPIRO_FLOW);
        final Resolution flowResolution = data.getMetaData().getSignalMetaData(flowSignalIdx).getResolution();

        final GraphicsContext context = getGraphicsContext2D();
        // Saving and restoring the context keeps the stroke settings local to this call, even if
        // drawing throws.
        context.save();

        try {
            updateStroke();
            context.beginPath();

            boolean firstSample = true;
            double volume;
            double flow;
            double x;
            double y;

            // The first sample starts the path and each later sample adds a line; with no samples
            // the stroke paints nothing.
            for (int sampleIdx = 0, max = data.getSampleCount(); sampleIdx < max; sampleIdx++) {
                // Raw stored values are scaled to unit resolution so they match the axis units.
                volume = volumeResolution.convertDoubleToResolution(data.getValue(sampleIdx, volumeSignalIdx), Resolution.ONE);
                flow = flowResolution.convertDoubleToResolution(data.getValue(sampleIdx, flowSignalIdx), Resolution.ONE);

                x = xAxis.getDisplayPosition(volume);
                y = yAxis.getDisplayPosition(flow);

                if (firstSample) {
                    context.moveTo(x, y);
                    firstSample = false;
                } else {
                    context.lineTo(x, y);
                }
            }

            context.stroke();
        } finally {
            context.restore();
        }
    }
}
