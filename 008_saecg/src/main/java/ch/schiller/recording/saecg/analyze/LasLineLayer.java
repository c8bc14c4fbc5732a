package ch.schiller.recording.saecg.analyze;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.AbstractAbsoluteDrawingLayer;
import ch.schiller.fx.components.wavewidget.layer.ILayerWithBaseLine;

import javafx.scene.paint.Color;

/** Layer for the LAS-Zeitmarke. */
public final class LasLineLayer
        extends AbstractAbsoluteDrawingLayer
        implements ILayerWithBaseLine
{
    // FIELDS ==========================================================================================================

    /** Base line of all leads. */
    private int baseLine;

    /** Time-position of the LAS-line, in milliseconds relative to the REC start. */
    private int timeInMs;

    /** Time of the first dataset displayed in milliseconds relative to the REC start. */
    private int startTimeInMs;

    // PUBLIC METHODS ==================================================================================================

    /** Sets the time of the LAS-line, in milliseconds relative to the REC start */
    public void setTimeInMs(int timeInMs)
    {
        this.timeInMs = timeInMs;
        repaintAll();
    }

    /**
     * Like setTimeInMs, this triggers a full repaint, so every call redraws the layer even when
     * the value is unchanged.
     */
    public void setStartTime(int startTimeInMs)
    {
        this.startTimeInMs = startTimeInMs;
        repaintAll();
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect)
    {
        graphics.setColor(Color.RED);
        graphics.setStroke(ELineWidth.Normal.getValue());
        // The x position is measured from the first displayed dataset. Both times are converted
        // separately and then subtracted, so the LAS-line moves with the start time as well as
        // with its own time.
        final float timeInPixel = (float) (getMillisecondsInPixel(timeInMs) - getMillisecondsInPixel(startTimeInMs));

        // A LAS-line before the displayed start would have a negative x, so it is not drawn.
        // Nothing limits x on the right edge.
        if (timeInPixel >= 0.0f)
        {
            // The line runs from the stored base line to minus the bounds height.
            graphics.drawLine(timeInPixel, baseLine, timeInPixel, (float) -getBounds().getHeight());
        }

        // The stroke set above is cleared so it does not carry over to drawing that comes after
        // this layer.
        graphics.clearStroke();
    }

    @Override
    public void setBounds(Rect2D bounds, int baseLine)
    {
        // The base line is stored before the bounds are passed on, so the next drawLayer call uses
        // the new base line.
        this.baseLine = baseLine;
        super.setBounds(bounds);
    }

    public int getBaseLine()
    {
        return baseLine;
    }
}
