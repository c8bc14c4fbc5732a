/*
 * Draws the 10 s rhythm over two pages at a scale too fast for one page. The flag chooses the
 * page: the first starts at 0 ms, the second at 5000 ms. Both draw the same leads with the same
 * scale, filter and category labels. Nothing is drawn when the model has no rhythm for the index.
 */
package ch.schiller.reporting.component.rhythm10s;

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

/**
 * The leads of a 10 second rhythm at high speed over two pages: the first page shows the first half of
 * the rhythm, the second page the rest.
 */
public class RhythmOneColumnEnhanced extends AbstractRhythm {

    private static final long HALF_MS = 5000;

    private final List<ISignal> signals;
    private final WaveScale scale;
    private final boolean first;
    private final int index;

    public RhythmOneColumnEnhanced(ReportConfig config, List<ISignal> signals, WaveScale scale, boolean first) {
        this(config, signals, scale, first, 0);
    }

    public RhythmOneColumnEnhanced(ReportConfig config, List<ISignal> signals, WaveScale scale, boolean first, int index) {
        super(config);
        this.signals = signals;
        this.scale = scale;
        this.first = first;
        this.index = index;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IImmutableSampleList2D rhythm = ((IRhythm10sReportModel) reportData.getRecordingData()).getFilteredRhythm10sSampleList(index);
        if (rhythm == null) {
            return;
        }
        // The span is the smaller of half the rhythm and what the width holds. A width holding
        // 4000 ms gives 0 to 4000 on the first page and 5000 to 9000 on the second; a width
        // holding 6000 ms is capped at 5000.
        long length = Math.min(HALF_MS, scale.toMillis(getWidth() - 15f));
        long from = first ? 0 : HALF_MS;
        drawLeads(graphics, PM_MARKER, rhythm, signals, from, from + length, 10f, 5f, getHeight() - 5f, new RhythmConfig(scale));
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
        drawCategoryLabel(graphics, reportData.getRecording().getCategory());
    }
}
