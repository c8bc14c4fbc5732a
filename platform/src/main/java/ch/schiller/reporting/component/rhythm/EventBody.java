/*
 * Shows the rhythm leads of a time span on a page or in a band, with a header above the top edge.
 * The span either starts at a given time or centres on an event, and an offset moves it on for
 * windows spread over several pages. The length is whatever fits the width, limited to the rest of
 * the window. Drawing takes the waves first, then the event mark, then the header, and the scale
 * and filter legend when the footer is on. Subclasses override windowLength and drawWaves to
 * change the layout.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

/**
 * The leads around an event, or from a given time on, one below the other. Above the upper edge: the
 * number, time and name of the event, or the time span, and the date and time at the right. An event is
 * shown in the middle of a window of ten seconds.
 */
public class EventBody extends AbstractRhythm {

    /** The time shown around an event. */
    static final long EVENT_WINDOW = 10_000;

    /**
     * Left margin of the waves in millimetres.
     */
    private static final float WAVE_X = 10f;
    private static final Color EVENT_COLOR = new Color(0, 90, 200);

    private final WaveScale scale;
    private final List<ISignal> signals;
    private final Event event;
    private final int eventNumber;
    private final long start;
    private final long length;
    private final boolean drawFooter;

    /** A page of the leads from starttime + offset milliseconds on. */
    public EventBody(ReportConfig config, WaveScale scale, List<ISignal> signals, int starttime, int offset) {
        super(config, 270f, 175f);
        this.scale = scale;
        this.signals = signals;
        this.event = null;
        this.eventNumber = 0;
        // Adds in long so the sum cannot overflow int.
        this.start = (long) starttime + offset;
        // Fills the page width less a 15 mm margin; no event, so no window limit.
        this.length = scale.toMillis(getWidth() - 15f);
        this.drawFooter = true;
    }

    /** A page of the leads around the event. */
    public EventBody(ReportConfig config, WaveScale scale, List<ISignal> signals, Event event, int eventNumber) {
        this(config, scale, signals, event, eventNumber, 0);
    }

    /** A page of the leads around the event from offset milliseconds into its window on, for windows over several pages. */
    public EventBody(ReportConfig config, WaveScale scale, List<ISignal> signals, Event event, int eventNumber, int offset) {
        this(config, 0f, 0f, 270f, 175f, scale, signals, event, eventNumber, true, offset);
    }

    /** A band of the leads around the event; the last band of a page draws the scale below it. */
    public EventBody(ReportConfig config, float relX, float relY, float width, float height, WaveScale scale, List<ISignal> signals,
            Event event, int eventNumber, boolean drawFooter) {
        this(config, relX, relY, width, height, scale, signals, event, eventNumber, drawFooter, 0);
    }

    EventBody(ReportConfig config, float relX, float relY, float width, float height, WaveScale scale, List<ISignal> signals, Event event,
            int eventNumber, boolean drawFooter, long offset) {
        super(config, relX, relY, width, height);
        // The scale must be set before windowLength runs, because subclasses read it there.
        this.scale = scale;
        this.signals = signals;
        this.event = event;
        this.eventNumber = eventNumber;
        // Centres the window on the event, but never before 0. For example, an event at 30,000 ms
        // with a 10,000 ms window starts at 25,000 ms. An event at 2,000 ms starts at 0, so it is
        // not centred.
        this.start = Math.max(0, event.getTimestamp() - windowLength(width) / 2) + offset;
        // The smaller of what fits the width and what is left of the window after the offset,
        // never below 0. An offset of 8,000 in a 10,000 ms window leaves 2,000 ms.
        this.length = Math.max(0, Math.min(scale.toMillis(width - 15f), windowLength(width) - offset));
        this.drawFooter = drawFooter;
    }

    /** The time around an event the body shows. */
    long windowLength(float width) {
        return EVENT_WINDOW;
    }

    WaveScale getScale() {
        return scale;
    }

    List<ISignal> getSignals() {
        return signals;
    }

    long getStart() {
        return start;
    }

    long getLength() {
        return length;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IImmutableSampleList2D rhythm = ((IRhythmReportModel) reportData.getRecordingData()).getFilteredRhythmSampleList();
        drawWaves(graphics, rhythm);
        drawHeader(graphics, reportData);
        if (drawFooter) {
            // Tall page bodies and short bands pass different vertical offsets for the legend.
            drawScaleAndFilter(graphics, scale, rhythm, getHeight() > 100f ? 1f : -3.5f);
        }
    }

    /** The leads one below the other, with a mark at the event. */
    void drawWaves(IGraphicsContext graphics, IImmutableSampleList2D rhythm) throws IOException {
        drawLeads(graphics, PM_MARKER, rhythm, signals, start, start + length, WAVE_X, 2f, getHeight() - 2f, new RhythmConfig(scale));
        drawEventMark(graphics, WAVE_X, start, length);
    }

    /** A dashed line across the height where the event lies, if it lies in the window. */
    void drawEventMark(IGraphicsContext graphics, float x, long from, long millis) throws IOException {
        // The event must lie within the span, both ends included, or no mark is drawn.
        if (event != null && event.getTimestamp() >= from && event.getTimestamp() <= from + millis) {
            // The distance from the start of the span is converted to millimetres at the lead's
            // scale.
            float px = getAbsX() + x + scale.toMillimeters(event.getTimestamp() - from);
            graphics.setStrokingColor(EVENT_COLOR);
            graphics.setLineWidth(0.5f);
            graphics.setLineDashPattern(new float[] {2f}, 0f);
            graphics.moveTo(px, getAbsY());
            graphics.lineTo(px, getAbsY() + getHeight());
            graphics.stroke();
            graphics.setLineDashPattern(new float[0], 0f);
        }
    }

    private void drawHeader(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Without an event the title is the time span; with one it is the number, event time and
        // name.
        String title = event == null ? getConfig().formatDuration(start) + " - " + getConfig().formatDuration(start + length)
                : "#" + eventNumber + "   " + getConfig().formatDuration(event.getTimestamp()) + "   " + eventName(event, getLocale());
        long time = event == null ? start : event.getTimestamp();
        float y = getAbsY() + getHeight() + 1f;
        drawText(graphics, title, getAbsX(), y, EFontType.BOLD, 8f, Color.BLACK, EReportAlign.LEFT);
        // The date and time at the right need the recording's start time; without it only the
        // title is drawn.
        if (reportData.getRecording().getStartTime() != null) {
            drawText(graphics, getConfig().formatDateTime(reportData.getRecording().getStartTime().plusNanos(time * 1_000_000L)),
                    getAbsX() + getWidth(), y, EFontType.BOLD, 8f, Color.BLACK, EReportAlign.RIGHT);
        }
    }
}
