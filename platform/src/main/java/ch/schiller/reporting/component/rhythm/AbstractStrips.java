/*
 * Draws one page of a continuous printout. The page's start time follows from its number, the
 * strips per page and the strip length. The height left after 15 mm of margins is split into equal
 * bands per strip and then per lead, and each lead of each strip is drawn over its time span. A
 * label with the page's time span and the scale and filter legend follow. The recording data must
 * provide the rhythm samples; events are added when it also provides an event list.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.ContinuousConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

/**
 * A page of a continuous printout: the recording cut into strips of equal time, one below the other,
 * each strip showing the given leads.
 */
abstract class AbstractStrips extends AbstractRhythm {

    private final WaveScale scale;
    private final int pageNumber;
    private final int numberOfCurves;
    private final long millisPerCurve;

    AbstractStrips(ReportConfig config, WaveScale scale, int pageNumber, int numberOfCurves, long millisPerCurve) {
        super(config, 270f, 175f);
        this.scale = scale;
        this.pageNumber = pageNumber;
        this.numberOfCurves = numberOfCurves;
        this.millisPerCurve = millisPerCurve;
    }

    /** The leads each strip shows. */
    abstract List<ISignal> getSignals();

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // The recording data must implement IRhythmReportModel, or the cast fails.
        IImmutableSampleList2D rhythm = ((IRhythmReportModel) reportData.getRecordingData()).getFilteredRhythmSampleList();
        IEventList events = reportData.getRecordingData() instanceof IEventListReportModel
                ? ((IEventListReportModel) reportData.getRecordingData()).getEventList() : null;
        List<ISignal> signals = getSignals();
        // For example, a height of 175 leaves 165 mm; 6 strips give 27.5 mm bands, and 2 leads
        // give 13.75 mm each.
        float band = (getHeight() - 10f) / numberOfCurves;
        float lead = band / signals.size();
        // Computed in long so long recordings cannot overflow int. For example, page 2 with 6
        // strips of 10,000 ms starts at 60,000 ms.
        long pageStart = (long) (pageNumber - 1) * numberOfCurves * millisPerCurve;
        for (int curve = 0; curve < numberOfCurves; curve++) {
            long from = pageStart + curve * millisPerCurve;
            for (int i = 0; i < signals.size(); i++) {
                // The flags depend on whether this is the first strip of the page and the first
                // lead of the strip.
                ContinuousConfig config = new ContinuousConfig(scale, curve == 0, i == 0, i == 0, true);
                config.setAmplitudeLimit(lead);
                drawContinousLead(graphics, PM_MARKER, getSampleList(rhythm, signals.get(i)), events, reportData.getRecording().getStartTime(),
                        from, from + millisPerCurve, 15f, getHeight() - 5f - curve * band - i * lead - lead / 2f, config);
            }
        }
        drawContinuousTimeLabel(graphics, getConfig().formatDuration(pageStart) + " - "
                + getConfig().formatDuration(pageStart + numberOfCurves * millisPerCurve));
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
    }
}
