/*
 * Draws the four-column 10 s rhythm. The lead layout assigns leads to columns, and column c draws
 * its leads over the time from c to c + 1 column widths at the scale, so the columns show
 * consecutive spans. A strip of the first selected rhythm lead in the bottom band covers the time
 * of all four columns. Nothing is drawn when the model has no rhythm for the index.
 */
package ch.schiller.reporting.component.rhythm10s;

import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.Collections;

/**
 * The classic layout of a 10 second rhythm: the leads in four columns, each column showing the next
 * quarter of the time, over the first rhythm lead of the settings for the whole time.
 */
public class RhythmGrid extends AbstractRhythm {

    private static final int COLUMNS = 4;

    private final WaveScale scale;
    private final int index;

    public RhythmGrid(ReportConfig config, WaveScale scale) {
        this(config, scale, 0);
    }

    public RhythmGrid(ReportConfig config, WaveScale scale, int index) {
        super(config);
        this.scale = scale;
        this.index = index;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        IImmutableSampleList2D rhythm = ((IRhythm10sReportModel) reportData.getRecordingData()).getFilteredRhythm10sSampleList(index);
        if (rhythm == null) {
            return;
        }
        LeadSetLayout layout = LeadSetLayouts.layoutByColumnCount(reportData.getLeadConfiguration(), getConfig().getLeadOrder(), COLUMNS);
        float columnWidth = (getWidth() - 20f) / COLUMNS;
        // The time one column covers at the scale. Each column starts in time where the one to its
        // left ends.
        long columnMillis = scale.toMillis(columnWidth);
        // Same split as AverageGrid: one band per layout row plus a bottom band for the strip,
        // which ends at gridBottom.
        float row = (getHeight() - 10f) / (layout.getRowCount() + 1);
        float gridBottom = 5f + row;
        RhythmConfig config = new RhythmConfig(scale);
        for (int column = 0; column < layout.getColumnCount(); column++) {
            drawLeads(graphics, PM_MARKER, rhythm, layout.getSignalsForColumn(column), column * columnMillis, (column + 1) * columnMillis,
                    10f + column * columnWidth, gridBottom, getHeight() - 5f, config);
        }
        // COLUMNS * columnMillis is used rather than converting the whole width, so the strip ends
        // exactly at the time the last column ends.
        drawLeads(graphics, PM_MARKER, rhythm, Collections.singletonList(getConfig().getSelectedRhythm1()), 0, COLUMNS * columnMillis, 10f,
                5f, gridBottom, config);
        drawScaleAndFilter(graphics, scale, rhythm, 1f);
        drawCategoryLabel(graphics, reportData.getRecording().getCategory());
    }
}
