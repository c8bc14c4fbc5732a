/*
 * Draws the average beat of every lead in a four-column grid above a strip of the first selected
 * rhythm lead. The report model, cast to IRhythm10sReportModel, supplies both the averages and the
 * filtered 10 s rhythm for the stored index. The lead layout decides which lead sits in which
 * cell. The area height is split into one band per layout row plus one extra band at the bottom
 * for the strip. Either part is skipped when its sample list is null, while the combined scale
 * label and the category label are always drawn.
 */
package ch.schiller.reporting.component.rhythm10s;

import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.Collections;
import java.util.function.IntPredicate;

/**
 * The average beats of the leads in four columns, each centred in its cell and marked at its fiducial
 * points, over the first rhythm lead of the settings.
 */
public class AverageGrid extends AbstractRhythm {

    private static final int COLUMNS = 4;

    private final WaveScale averageScale;
    private final IntPredicate averageMarker;
    private final WaveScale rhythmScale;
    private final int index;

    /** @param index the averages and rhythm of the report model to draw, for example the exercise step */
    public AverageGrid(ReportConfig config, WaveScale averageScale, IntPredicate averageMarker, WaveScale rhythmScale, Integer index) {
        super(config);
        this.averageScale = averageScale;
        this.averageMarker = averageMarker;
        this.rhythmScale = rhythmScale;
        // A null index is stored as 0.
        this.index = index == null ? 0 : index;
    }

    /** How the averages are drawn. */
    protected RhythmConfig createRhythmConfig(ReportData reportData) {
        return new RhythmConfig(averageScale);
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IRhythm10sReportModel model = (IRhythm10sReportModel) reportData.getRecordingData();
        IImmutableSampleList2D averages = model.getAverage10sSampleList(index);
        IImmutableSampleList2D rhythm = model.getFilteredRhythm10sSampleList(index);
        LeadSetLayout layout = LeadSetLayouts.layoutByColumnCount(reportData.getLeadConfiguration(), getConfig().getLeadOrder(), COLUMNS);
        float cellWidth = (getWidth() - 20f) / COLUMNS;
        // The height less 5 at top and bottom is split into rowCount + 1 equal bands. For example,
        // height 170 with 3 rows gives row 40 and gridBottom 45.
        float row = (getHeight() - 10f) / (layout.getRowCount() + 1);
        float gridBottom = 5f + row;
        if (averages != null) {
            RhythmConfig config = createRhythmConfig(reportData);
            for (int column = 0; column < layout.getColumnCount(); column++) {
                for (int r = 0; r < layout.getRowCount(); r++) {
                    ISampleList samples = getSampleList(averages, layout.getSignal(column, r));
                    if (samples != null && samples.getSampleCount() > 0) {
                        // How many samples fit in the cell less 2 units: the width is turned into
                        // milliseconds through the average scale, then into samples at the
                        // signal's sampling frequency.
                        long fitting = samples.getSignalMetaData().getSamplingFrequency().getSamplesForMilliseconds(averageScale.toMillis(cellWidth - 2f));
                        // The fraction cut from each end so the middle of the beat fits the cell.
                        // For example, 1000 samples with 800 fitting gives cut 0.1, so 0.1 to 0.9
                        // is drawn; when all samples fit the negative value is clamped to 0.
                        float cut = Math.max(0f, (samples.getSampleCount() - fitting) / 2f / samples.getSampleCount());
                        // x is the column start after the 10-unit margin; y is the vertical middle
                        // of band r counted down from the top.
                        drawLeadWithLabelAndMarkers(graphics, averageMarker, samples, cut, 1f - cut, 10f + column * cellWidth,
                                getHeight() - 5f - r * row - row / 2f, config);
                    }
                }
            }
            drawScaleSymbol(graphics, 0f, getHeight() - 5f - row / 2f, averageScale.getMillimeterPerSecond() / 10f, averageScale.getYScale());
        }
        if (rhythm != null) {
            // The strip starts at time 0 and runs as long as the inner width covers at the rhythm
            // scale, between y 5 and gridBottom.
            drawLeads(graphics, PM_MARKER, rhythm, Collections.singletonList(getConfig().getSelectedRhythm1()), 0,
                    rhythmScale.toMillis(getWidth() - 20f), 10f, 5f, gridBottom, new RhythmConfig(rhythmScale));
            drawScaleSymbol(graphics, 0f, 5f + row / 2f, rhythmScale.getMillimeterPerSecond() / 10f, rhythmScale.getYScale());
            drawFilterLabel(graphics, 1f, rhythm.getMetaData().getFilterAsDisplayText(false, getLocale()));
        }
        drawScaleLabel(graphics, 5f, 1f, averageScale.toDisplayString(getLocale()) + "  /  " + rhythmScale.toDisplayString(getLocale()));
        drawCategoryLabel(graphics, reportData.getRecording().getCategory());
    }
}
