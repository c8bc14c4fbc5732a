/*
 * Draws the indexed 10 s rhythm in two side-by-side columns of equal width. The first lead list
 * covers the first column's time, and the second list continues in time from where the first
 * stops. Both share one RhythmConfig and one scale and filter label. Nothing is drawn when the
 * model has no rhythm for the index.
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

/** A 10 second rhythm in two columns: the first leads over the first half, the others over the second. */
public class RhythmTwoColumn extends AbstractRhythm {

    private final WaveScale scale;
    private final List<ISignal> firstColumn;
    private final List<ISignal> secondColumn;
    private final int index;

    public RhythmTwoColumn(ReportConfig config, WaveScale scale, List<ISignal> firstColumn, List<ISignal> secondColumn) {
        this(config, scale, firstColumn, secondColumn, 0);
    }

    public RhythmTwoColumn(ReportConfig config, WaveScale scale, List<ISignal> firstColumn, List<ISignal> secondColumn, int index) {
        super(config);
        this.scale = scale;
        this.firstColumn = firstColumn;
        this.secondColumn = secondColumn;
        this.index = index;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IImmutableSampleList2D rhythm = ((IRhythm10sReportModel) reportData.getRecordingData()).getFilteredRhythm10sSampleList(index);
        if (rhythm == null) {
            return;
        }
        // The inner width is the width less 20, halved. The first column starts at x 10 and the
        // second at 15 + columnWidth, which leaves a 5-unit gap.
        float columnWidth = (getWidth() - 20f) / 2f;
        // Both columns cover the same duration. With length 5000 ms they show 0 to 5000 and 5000
        // to 10000.
        long length = scale.toMillis(columnWidth);
        RhythmConfig config = new RhythmConfig(scale);
        drawLeads(graphics, PM_MARKER, rhythm, firstColumn, 0, length, 10f, 5f, getHeight() - 5f, config);
        drawLeads(graphics, PM_MARKER, rhythm, secondColumn, length, 2 * length, 15f + columnWidth, 5f, getHeight() - 5f, config);
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
        drawCategoryLabel(graphics, reportData.getRecording().getCategory());
    }
}
