/*
 * Supplies the drawing routines that wave components share. A window chosen by fraction or by
 * milliseconds is turned into a clamped index range, and drawLead or drawContinousLead then draws
 * the clipped wave path, the marker ticks and J-point lines, and the lead name, in that order.
 * Continuous strips can add a time-of-day label, event lines with names and an amplitude cut-off,
 * as their ContinuousConfig asks. Coordinates handed to the helpers are relative to the component;
 * each helper adds getAbsX and getAbsY before calling the graphics context.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

/**
 * Base of the components that draw waves. Positions passed to the draw methods are millimetres from the
 * lower left corner of the component; a lead is drawn on its base line, the value 0 at y.
 */
public abstract class AbstractRhythm extends AbstractReportComponent {

    /** Lower edge of the wave area below the header band. */
    public static final float AREA_Y = 5f;
    /**
     * The width of the printable area on a landscape page, so the default wave area spans it
     * fully.
     */
    public static final float AREA_WIDTH = 270f;
    /**
     * Together with AREA_Y the wave area reaches from 5 mm to 145 mm above the bottom of the
     * printable area.
     */
    public static final float AREA_HEIGHT = 140f;

    /** The fiducial points of an average beat. */
    public static final IntPredicate AVERAGE_MARKER = EMarker.matchAnyOf(EMarker.P_ONSET, EMarker.P_OFFSET, EMarker.QRS_ONSET,
            EMarker.QRS_OFFSET, EMarker.T_OFFSET);
    /** Pacemaker pulses. */
    public static final IntPredicate PM_MARKER = EMarker.matchAnyOf(EMarker.PM_TRIGGER);
    /**
     * Matches no sample, for waves drawn without ticks.
     */
    public static final IntPredicate NO_MARKER = EMarker.matchNone();

    /**
     * Used for marker ticks and for event lines and their names.
     */
    private static final Color MARKER_COLOR = new Color(0, 90, 200);
    /**
     * Used only for the J-point lines.
     */
    private static final Color J_POINT_COLOR = new Color(210, 0, 0);

    /** Placed on the wave area below the header band. */
    protected AbstractRhythm(ReportConfig config) {
        // relX 0 and relY AREA_Y: the default wave area of a landscape page.
        this(config, 0f, AREA_Y, AREA_WIDTH, AREA_HEIGHT);
    }

    /** Placed at the lower left corner of the printable area. */
    protected AbstractRhythm(ReportConfig config, float width, float height) {
        this(config, 0f, 0f, width, height);
    }

    protected AbstractRhythm(ReportConfig config, float relX, float relY, float width, float height) {
        super(config, relX, relY, width, height);
    }

    /** The samples of the signal, or null when the list does not hold it. */
    protected ISampleList getSampleList(IImmutableSampleList2D samples, ISignal signal) {
        // Null samples or a null signal give null, as does a signal the list does not hold; every
        // draw method returns early on a null list.
        return samples != null && signal != null && samples.getMetaData().containsSignal(signal) ? samples.getSampleList(signal) : null;
    }

    /**
     * Draws the part of the lead from the fraction start to the fraction end of its samples, starting at x
     * on the base line y, with its name above the start and ticks at the samples whose markers match.
     */
    protected void drawLeadWithLabelAndMarkers(IGraphicsContext graphics, IntPredicate markers, ISampleList samples, float start,
            float end, float x, float y, RhythmConfig config) throws IOException {
        // A missing or empty list draws nothing, not even the lead name.
        if (samples == null || samples.getSampleCount() == 0) {
            return;
        }
        int count = samples.getSampleCount();
        // from is floor(start * count) clamped to 0..count, and to is ceil(end * count) clamped to
        // from..count. For 1000 samples, 0.25 and 0.5 give indices 250 to 500; if start is past
        // end the range is empty.
        int from = Math.max(0, Math.min(count, (int) Math.floor(start * count)));
        drawLead(graphics, markers, samples, from, Math.max(from, Math.min(count, (int) Math.ceil(end * count))), x, y, config);
    }

    /** Draws the lead from fromMs to toMs after its first sample, like {@link #drawLeadWithLabelAndMarkers}. */
    protected void drawLeadWindow(IGraphicsContext graphics, IntPredicate markers, ISampleList samples, long fromMs, long toMs, float x,
            float y, RhythmConfig config) throws IOException {
        if (samples == null) {
            return;
        }
        // The window is converted to sample indices with the lead's own frequency, so leads
        // sampled at different rates still cover the same time span.
        SamplingFrequency frequency = samples.getSignalMetaData().getSamplingFrequency();
        int count = samples.getSampleCount();
        // from is clamped to 0..count and to to from..count, so a window past the end of the list
        // or reversed draws no samples. At a frequency that gives 500 samples for 1000 ms, 1000 to
        // 3000 ms become indices 500 to 1500.
        int from = (int) Math.min(count, Math.max(0, frequency.getSamplesForMilliseconds(fromMs)));
        drawLead(graphics, markers, samples, from, (int) Math.min(count, Math.max(from, frequency.getSamplesForMilliseconds(toMs))), x, y, config);
    }

    /** The leads one below the other in equal rows between bottom and top, each from fromMs to toMs. */
    protected void drawLeads(IGraphicsContext graphics, IntPredicate markers, IImmutableSampleList2D samples, List<ISignal> signals,
            long fromMs, long toMs, float x, float bottom, float top, RhythmConfig config) throws IOException {
        // Math.max avoids dividing by zero on an empty list. Each base line lies in the middle of
        // its row: bottom 0, top 120 and three leads give rows of 40 mm and base lines at 100, 60
        // and 20.
        float row = (top - bottom) / Math.max(1, signals.size());
        for (int i = 0; i < signals.size(); i++) {
            drawLeadWindow(graphics, markers, getSampleList(samples, signals.get(i)), fromMs, toMs, x, top - row * i - row / 2f, config);
        }
    }

    /** Scale symbol and label at the left, the filters at the right, at the height y. */
    protected void drawScaleAndFilter(IGraphicsContext graphics, WaveScale scale, IImmutableSampleList2D samples, float y) throws IOException {
        // The pulse sits at x 0, centred on half the component height; its width is a tenth of the
        // millimetres per second, so 0.1 s wide (2.5 mm at 25 mm/s), and its height is one signal
        // unit.
        drawScaleSymbol(graphics, 0f, getHeight() / 2f, scale.getMillimeterPerSecond() / 10f, scale.getYScale());
        // The label starts 5 mm in, to the right of the pulse.
        drawScaleLabel(graphics, 5f, y, scale.toDisplayString(getLocale()));
        // Without samples the filter label is left out.
        if (samples != null) {
            drawFilterLabel(graphics, y, samples.getMetaData().getFilterAsDisplayText(false, getLocale()));
        }
    }

    private void drawLead(IGraphicsContext graphics, IntPredicate markers, ISampleList samples, int from, int to, float x, float y,
            RhythmConfig config) throws IOException {
        // Float.MAX_VALUE as limit means no amplitude cut-off for these leads.
        drawSamples(graphics, samples, from, to, x, y, config, Float.MAX_VALUE);
        drawMarkers(graphics, markers, samples, from, to, x, y, config);
        // The name is drawn 3 mm above the base line, after the wave, so it is not hidden by the
        // path.
        drawLeadName(graphics, samples, x, y + 3f, config.getLineColor());
    }

    /**
     * Draws the lead from fromMs to toMs after the start of the recording, starting at x on the base line
     * y, with what the config asks for: name, time of day, events, cut-off amplitude.
     */
    protected void drawContinousLead(IGraphicsContext graphics, IntPredicate markers, ISampleList samples, IEventList events,
            ZonedDateTime startTime, long fromMs, long toMs, float x, float y, ContinuousConfig config) throws IOException {
        if (samples == null) {
            return;
        }
        // Same index clamping as drawLeadWindow; the window counts from the first sample of the
        // list.
        SamplingFrequency frequency = samples.getSignalMetaData().getSamplingFrequency();
        int count = samples.getSampleCount();
        int from = (int) Math.min(count, Math.max(0, frequency.getSamplesForMilliseconds(fromMs)));
        int to = (int) Math.min(count, Math.max(from, frequency.getSamplesForMilliseconds(toMs)));
        // The limit is the full height of the allowed band; drawSamples clamps to plus or minus
        // half of it.
        float limit = config.isLimitAmplitude() ? config.getAmplitudeLimit() : Float.MAX_VALUE;
        drawSamples(graphics, samples, from, to, x, y, config, limit);
        drawMarkers(graphics, markers, samples, from, to, x, y, config);
        if (config.isShowLeadName()) {
            drawLeadName(graphics, samples, x, y + 3f, config.getLineColor());
        }
        // The time label needs both a start time and a non-empty window; it shows the time of day
        // at fromMs after the start, right-aligned 1 mm left of the strip and 1 mm below its base
        // line.
        if (config.isShowTimeLabel() && startTime != null && from < to) {
            drawText(graphics, getConfig().formatTime(startTime.plusNanos(fromMs * 1_000_000L)), getAbsX() + x - 1f, getAbsY() + y - 1f,
                    EFontType.PLAIN, 6f, Color.BLACK, EReportAlign.RIGHT);
        }
        if (config.isShowEvents() && events != null) {
            // Event lines reach at most 6 mm above and below the base line, and stay inside the
            // cut-off band: with a limit of 10 mm they reach 5 mm.
            float top = Math.min(limit / 2f, 6f);
            for (Event event : getConfig().getSelectedEvents(events)) {
                // Timestamps are compared with fromMs and toMs directly, so they share their time
                // base; an event at toMs belongs to the next window.
                if (event.getTimestamp() >= fromMs && event.getTimestamp() < toMs) {
                    // The offset from fromMs is converted with the strip's scale: an event 2000 ms
                    // after fromMs lies 50 mm right of x at 25 mm/s.
                    float px = getAbsX() + x + config.getScale().toMillimeters(event.getTimestamp() - fromMs);
                    line(graphics, px, getAbsY() + y - top, px, getAbsY() + y + top, MARKER_COLOR, 0.5f);
                    // The name starts 0.5 mm right of the line, its baseline 2 mm below the line's
                    // top end.
                    drawText(graphics, eventName(event, getLocale()), px + 0.5f, getAbsY() + y + top - 2f, EFontType.PLAIN, 6f,
                            MARKER_COLOR, EReportAlign.LEFT);
                }
            }
        }
    }

    /** The samples from index from to index to as a path, with gaps at invalid samples, cut at the edges of the component. */
    private void drawSamples(IGraphicsContext graphics, ISampleList samples, int from, int to, float x, float y, RhythmConfig config,
            float limit) throws IOException {
        WaveScale scale = config.getScale();
        Resolution resolution = samples.getSignalMetaData().getResolution();
        // Millimetres advanced per sample: 25 mm/s at 500 Hz gives 0.05 mm.
        float step = scale.getMillimeterPerSecond() / (float) samples.getSignalMetaData().getSamplingFrequency().getHertz();
        float half = limit / 2f;
        // The saved state keeps the clip, colour, width and styles from reaching later drawing;
        // restoreState undoes them.
        graphics.storeState();
        graphics.addRect(getAbsX(), getAbsY(), getWidth(), getHeight());
        // Clipping to the component box keeps a wide or large wave from spilling onto its
        // neighbours.
        graphics.clip();
        graphics.setStrokingColor(config.getLineColor());
        graphics.setLineWidth(getConfig().getLineWidth().getValue());
        // Round caps and joins, the PDF value 1 for both.
        graphics.setLineCapStyle(1);
        graphics.setLineJoinStyle(1);
        boolean pen = false;
        boolean path = false;
        for (int i = from; i < to; i++) {
            // An invalid sample lifts the pen, so the next valid sample starts a new subpath and a
            // gap shows.
            if (!samples.isSampleValid(i)) {
                pen = false;
                continue;
            }
            // Values are clamped to plus or minus half the limit; with a 20 mm limit a 15 mm peak
            // is drawn at 10 mm.
            float dy = Math.max(-half, Math.min(half, scale.toMillimeters(samples.getValue(i), resolution)));
            // x follows the index, not the count of drawn samples, so gaps keep the time scale.
            float px = getAbsX() + x + (i - from) * step;
            if (pen) {
                graphics.lineTo(px, getAbsY() + y + dy);
            } else {
                graphics.moveTo(px, getAbsY() + y + dy);
            }
            pen = true;
            path = true;
        }
        // stroke is called only when at least one point was added.
        if (path) {
            graphics.stroke();
        }
        graphics.restoreState();
    }

    /** Ticks below the base line at the matching samples, and the ST point after each end of QRS. */
    private void drawMarkers(IGraphicsContext graphics, IntPredicate markers, ISampleList samples, int from, int to, float x, float y,
            RhythmConfig config) throws IOException {
        SamplingFrequency frequency = samples.getSignalMetaData().getSamplingFrequency();
        float step = config.getScale().getMillimeterPerSecond() / (float) frequency.getHertz();
        // With a length of 2 mm a tick runs from 3 mm to 1 mm below the base line.
        float length = config.getMarkerLength();
        // Null turns the J-point lines off.
        Integer jPoint = config.getJPointTimeInMs();
        for (int i = from; i < to; i++) {
            float px = getAbsX() + x + (i - from) * step;
            // The predicate gets the whole marker value of the sample, so one tick is drawn
            // however many of the wanted markers are set.
            if (markers.test(samples.getMarkerValue(i))) {
                line(graphics, px, getAbsY() + y - 1.5f * length, px, getAbsY() + y - 0.5f * length, MARKER_COLOR, 0.5f);
            }
            // For each end of QRS, the J point lies that many milliseconds later at the lead's
            // sampling frequency.
            if (jPoint != null && samples.isMarkerSet(i, EMarker.QRS_OFFSET)) {
                int j = i + (int) frequency.getSamplesForMilliseconds(jPoint);
                // A J point at or past the window end is left out, since it would fall outside the
                // drawn part.
                if (j < to) {
                    float jx = getAbsX() + x + (j - from) * step;
                    // The J-point line spans plus and minus the marker length around the base
                    // line.
                    line(graphics, jx, getAbsY() + y - length, jx, getAbsY() + y + length, J_POINT_COLOR, 0.5f);
                }
            }
        }
    }

    private void drawLeadName(IGraphicsContext graphics, ISampleList samples, float x, float y, Color color) throws IOException {
        // A lead without a signal gets no name.
        ISignal signal = samples.getSignalMetaData().getSignal();
        if (signal != null) {
            drawText(graphics, signal.getDisplayName(getLocale()), getAbsX() + x, getAbsY() + y, EFontType.BOLD, 8f, color, EReportAlign.LEFT);
        }
    }

    /** The calibration pulse: a step of the given width and height centred on y. */
    protected void drawScaleSymbol(IGraphicsContext graphics, float x, float y, float width, float height) throws IOException {
        float left = getAbsX() + x;
        // y is the centre of the pulse: a height of 10 mm runs from y-5 to y+5.
        float base = getAbsY() + y - height / 2f;
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineWidth(0.75f);
        // Butt caps and mitre joins, the PDF value 0 for both, so the pulse has square corners.
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        graphics.moveTo(left, base);
        graphics.lineTo(left, base + height);
        graphics.lineTo(left + width, base + height);
        graphics.lineTo(left + width, base);
        graphics.stroke();
    }

    protected void drawScaleLabel(IGraphicsContext graphics, float x, float y, String text) throws IOException {
        drawScaleLabel(graphics, x, y, text, Color.BLACK);
    }

    protected void drawScaleLabel(IGraphicsContext graphics, float x, float y, String text, Color color) throws IOException {
        drawText(graphics, text, getAbsX() + x, getAbsY() + y, EFontType.PLAIN, 7f, color, EReportAlign.LEFT);
    }

    /** The filters of the waves, at the right edge. */
    protected void drawFilterLabel(IGraphicsContext graphics, float y, String text) throws IOException {
        drawText(graphics, text, getAbsX() + getWidth(), getAbsY() + y, EFontType.PLAIN, 7f, Color.BLACK, EReportAlign.RIGHT);
    }

    /** The interpretation category, in the middle of the lower edge; none when it is undefined. */
    protected void drawCategoryLabel(IGraphicsContext graphics, EInterpretationCategory category) throws IOException {
        drawCategoryLabel(graphics, category, 1f);
    }

    /** The time span of a continuous strip, above its upper right corner. */
    protected void drawContinuousTimeLabel(IGraphicsContext graphics, String text) throws IOException {
        drawText(graphics, text, getAbsX() + getWidth(), getAbsY() + getHeight() + 1f, EFontType.BOLD, 8f, Color.BLACK, EReportAlign.RIGHT);
    }

    /** The name of an event: its text for a text event, otherwise its type. */
    protected static String eventName(Event event, Locale locale) {
        // A text event with a null text falls back to its type name.
        if (event instanceof StringEvent && ((StringEvent) event).getText() != null) {
            return ((StringEvent) event).getText();
        }
        String name = EnumTranslator.translate(event.getEventType(), locale);
        // A translation coming back starting with "EEventType." is treated as missing, and the
        // constant name is turned into words: START_SUBRECORD becomes "Start subrecord".
        if (name.startsWith("EEventType.")) {
            String words = event.getEventType().name().replace('_', ' ').toLowerCase(Locale.ROOT);
            name = Character.toUpperCase(words.charAt(0)) + words.substring(1);
        }
        return name;
    }

    protected static void drawText(IGraphicsContext graphics, String text, float x, float y, EFontType font, float size, Color color,
            EReportAlign align) throws IOException {
        graphics.beginText();
        // Colour and font are set inside each text block, so every call draws with its own
        // settings.
        graphics.setNonstrokingColor(color);
        graphics.setFont(font, size);
        graphics.setTextMatrix(x, y);
        graphics.showText(text, align);
        graphics.endText();
    }

    private static void line(IGraphicsContext graphics, float x1, float y1, float x2, float y2, Color color, float width) throws IOException {
        // Colour and width are set for every line, and each line is stroked as its own path.
        graphics.setStrokingColor(color);
        graphics.setLineWidth(width);
        graphics.moveTo(x1, y1);
        graphics.lineTo(x2, y2);
        graphics.stroke();
    }
}
