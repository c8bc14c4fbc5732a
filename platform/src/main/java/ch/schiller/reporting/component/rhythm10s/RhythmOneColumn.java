/*
 * Draws the given leads of the indexed 10 s rhythm one below the other over the area's height. All
 * leads start at time 0 and run as far as the width less 15 units reaches at the scale, so a wider
 * area shows more time rather than stretching the curves. The shorter constructors fill in index
 * 0, the superclass's default area, or position 0,0, and all chain down to the one with explicit
 * position and size.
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

/** The leads of a 10 second rhythm one below the other, each as long as the width allows. */
public class RhythmOneColumn extends AbstractRhythm {

    private final WaveScale scale;
    private final List<ISignal> signals;
    private final int index;

    public RhythmOneColumn(ReportConfig config, WaveScale scale, List<ISignal> signals) {
        this(config, scale, signals, 0);
    }

    /** @param index the rhythm of the report model to draw, for example the exercise step */
    public RhythmOneColumn(ReportConfig config, WaveScale scale, List<ISignal> signals, int index) {
        // AREA_Y, AREA_WIDTH and AREA_HEIGHT are inherited from the superclass; x is 0.
        this(config, scale, signals, index, 0f, AREA_Y, AREA_WIDTH, AREA_HEIGHT);
    }

    public RhythmOneColumn(ReportConfig config, WaveScale scale, List<ISignal> signals, int index, float width, float height) {
        this(config, scale, signals, index, 0f, 0f, width, height);
    }

    public RhythmOneColumn(ReportConfig config, WaveScale scale, List<ISignal> signals, int index, float relX, float relY, float width,
            float height) {
        super(config, relX, relY, width, height);
        this.scale = scale;
        this.signals = signals;
        this.index = index;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IImmutableSampleList2D rhythm = ((IRhythm10sReportModel) reportData.getRecordingData()).getFilteredRhythm10sSampleList(index);
        if (rhythm == null) {
            return;
        }
        // Leads are drawn from x 10, between y 5 and height - 5; the span's end depends only on
        // width and scale.
        drawLeads(graphics, PM_MARKER, rhythm, signals, 0, scale.toMillis(getWidth() - 15f), 10f, 5f, getHeight() - 5f, new RhythmConfig(scale));
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
        drawCategoryLabel(graphics, reportData.getRecording().getCategory());
    }
}
