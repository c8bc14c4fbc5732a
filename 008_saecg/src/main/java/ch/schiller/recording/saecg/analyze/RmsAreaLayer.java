package ch.schiller.recording.saecg.analyze;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;

import javafx.scene.paint.Color;

/** This layer displays the blue area under a lead. */
public final class RmsAreaLayer
    extends ECGCurveLayer
{
    /** Curve fill color. */
    private static final Color CURVE_FILL_COLOR = new Color(0, 0, 1, 0.5);

    /** First sample-index to draw. */
    private int startSampleIdx = 0;

    /** Sample index of the endpoint. */
    private int endSampleIdx = 0;

    /** Sample index of the offset time or {@code 0}. */
    private int offsetIndex = 0;

    public RmsAreaLayer(ISignal lead)
    {
        super(lead);
    }

    public void setStartSampleIdx(int idx)
    {
        this.startSampleIdx = idx;
    }

    public void setEndSampleIndex(int idx)
    {
        this.endSampleIdx = idx; 
    }

    /**
     * The time is stored as a sample index. None of the setters in this class triggers a repaint.
     */
    public void setStartTime(int timeInMs)
    {
        this.offsetIndex = (int) getSamplingFrequency().getSamplesForMilliseconds(timeInMs);
    }

    @Override
    protected void paintCurve(IGraphicsContext graphics, Rect2D redrawRect, ISampleList localSampleList)
    {
        // Equal start and end indices give an area of zero width, so nothing is drawn.
        if (getSamples() == null || getSamples().getSampleCount() == 0 || startSampleIdx == endSampleIdx)
        {
            // Nothing to draw
            return;
        }

        // A sample index becomes a pixel position as index * pixelPerSecond / Hz. For example,
        // index 500 at 1000 Hz and 250 px/s gives 125 px. Negative indices are treated as 0.
        int startPointPxl = (int) Math.round(Math.max(0, startSampleIdx) * getPixelPerSecond() / getSamplingFrequency().getHertz());
        int endPointPxl = (int) Math.round(Math.max(0, endSampleIdx) * getPixelPerSecond() / getSamplingFrequency().getHertz());
        final int offset = (int) Math.round(Math.max(0, offsetIndex) * getPixelPerSecond() / getSamplingFrequency().getHertz());

        // The drawing is shifted left by offset, so the visible end of the curve lies at
        // curveStart + curveWidth + offset in unshifted coordinates.
        endPointPxl = (int) Math.min(endPointPxl, getCurveStart() + getCurveWidth() + offset);
        // This keeps the width passed to addPath at zero or more.
        endPointPxl = Math.max(startPointPxl, endPointPxl);

        // IMPORTANT: The whole drawing has to be adopted by the time offset in order to display the correct line area.
        graphics.translate(-offset, 0.0f);
        try
        {
            graphics.setColor(CURVE_FILL_COLOR);
            graphics.setStroke(getLineWidth().getValue());
            graphics.beginPath();

            // The path starts at startPointPxl and is endPointPxl - startPointPxl pixels wide.
            final int segmentCount = addPath(graphics, localSampleList, startPointPxl, endPointPxl - startPointPxl);

            // Close path in order to fill to the baseline
            if (segmentCount > 0)
            {
                // The path is closed down to the base line and back to the start, so the fill
                // covers the area under the curve. If there are no segments, the path stays empty.
                graphics.lineTo(endPointPxl, getBaseLine());
                graphics.lineTo(startPointPxl, getBaseLine());
            }

            graphics.fill();
            graphics.clearStroke();
        }
        finally
        {
            // This undoes the translation even if drawing throws, so layers painted later are not
            // shifted.
            graphics.translate(offset, 0.0f);
        }
    }
}
