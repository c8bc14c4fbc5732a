/*
 * Draws one page of a paged rhythm printout. It takes the filtered rhythm of the whole recording
 * from the report model, cuts out the time span that belongs to its page number and draws the
 * given leads over that span. It then labels the page with the same span as formatted times, the
 * scale and the filter.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

/** A page of the rhythm printout of a whole recording: the leads one below the other over one span of time. */
public class RhythmLead extends AbstractRhythm {

    private final WaveScale scale;
    private final List<ISignal> signals;
    private final int pageNumber;
    private final long millisPerCurve;

    /** @param pageNumber the page, counted from 1: page n shows the n-th span of millisPerCurve */
    public RhythmLead(ReportConfig config, WaveScale scale, List<ISignal> signals, int pageNumber, long millisPerCurve) {
        super(config, 270f, 175f);
        this.scale = scale;
        this.signals = signals;
        this.pageNumber = pageNumber;
        this.millisPerCurve = millisPerCurve;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Throws ClassCastException when the recording data does not implement IRhythmReportModel.
        IImmutableSampleList2D rhythm = ((IRhythmReportModel) reportData.getRecordingData()).getFilteredRhythmSampleList();
        // The int page number is widened to long before multiplying, so large spans cannot
        // overflow int. With millisPerCurve 10000, page 3 covers 20000 to 30000 ms.
        long from = (pageNumber - 1) * millisPerCurve;
        drawLeads(graphics, PM_MARKER, rhythm, signals, from, from + millisPerCurve, 15f, 5f, getHeight() - 5f, new RhythmConfig(scale));
        drawContinuousTimeLabel(graphics, getConfig().formatDuration(from) + " - " + getConfig().formatDuration(from + millisPerCurve));
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
    }
}
