/*
 * Shows the time around an event in two columns, each showing one lead over the same time span,
 * with the event mark in each. The window length is taken from what one column holds at the scale,
 * not from the fixed ten seconds. The base class centres the event in that window.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.RhythmConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** A band with two leads side by side, each over the same time around the event. */
public class Event2ColBody extends EventBody {

    /** @param signals the lead of the left and the lead of the right column */
    public Event2ColBody(ReportConfig config, float relX, float relY, float width, float height, WaveScale scale, List<ISignal> signals,
            Event event, int eventNumber, boolean drawFooter) {
        super(config, relX, relY, width, height, scale, signals, event, eventNumber, drawFooter, 0);
    }

    /** As much time as one column holds. */
    @Override
    long windowLength(float width) {
        // Called from the base constructor, where the scale has already been set. For example, a
        // width of 270 gives columns of 125 mm, converted to milliseconds at the scale.
        return getScale() == null ? EVENT_WINDOW : getScale().toMillis(columnWidth(width));
    }

    private static float columnWidth(float width) {
        // Takes 20 mm of margins off the width and splits the rest in two.
        return (width - 20f) / 2f;
    }

    @Override
    void drawWaves(IGraphicsContext graphics, IImmutableSampleList2D rhythm) throws IOException {
        RhythmConfig config = new RhythmConfig(getScale());
        long to = getStart() + getLength();
        // At most the first two leads are drawn, and with only one lead the right column stays
        // empty.
        for (int column = 0; column < Math.min(2, getSignals().size()); column++) {
            // Columns start at 10 mm and at 10 + column width + 5 mm, for example 140 mm at a
            // width of 270.
            float x = 10f + column * (columnWidth(getWidth()) + 5f);
            drawLeads(graphics, PM_MARKER, rhythm, Collections.singletonList(getSignals().get(column)), getStart(), to, x, 2f,
                    getHeight() - 2f, config);
            drawEventMark(graphics, x, getStart(), getLength());
        }
    }
}
