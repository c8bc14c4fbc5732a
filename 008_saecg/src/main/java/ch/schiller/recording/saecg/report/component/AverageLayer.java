/*
 * Draws a report panel with the averaged beat of each XYZ lead that the recording's lead
 * configuration maps to, stacked in equal bands. draw casts the report's recording data to the
 * SA-ECG model and prints the category, scale and filter labels. It then passes each lead's
 * averaged samples to the inherited trace drawing, with one shared wave scale.
 */
package ch.schiller.recording.saecg.report.component;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.saecg.report.ISaEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

public final class AverageLayer extends AbstractRhythm {
    
    private final WaveScale averageScale;
    
    public AverageLayer(final ReportConfig config, final WaveScale averageScale, final float xOffset) {   
        super(config, xOffset, 0, 270, 150);
        this.averageScale = averageScale;
    }
    
    @Override
    public void draw(final IGraphicsContext gfx, final ReportData reportData) throws IOException {
        // The cast throws ClassCastException unless the report's recording data is an
        // ISaEcgReportModel.
        final ISaEcgReportModel recordingData = (ISaEcgReportModel)reportData.getRecordingData();
        
        this.drawCategoryLabel(gfx, recordingData.getRecording().getCategory());
        this.drawScaleLabel(gfx, 5, 2, averageScale.toDisplayString(this.getLocale()));
        this.drawFilterLabel(gfx, 2, recordingData.getAverageSampleList().getMetaData().getFilterAsDisplayText(false, this.getConfig().getLocale()));
        this.drawAverages(gfx, recordingData);
    }
    
    private void drawAverages(final IGraphicsContext context, final ISaEcgReportModel recordingData) throws IOException {
        final List<ISignal> xyzSignals = recordingData.getLeadConfiguration().getCorrespondingXyzSignals();
        
        // The height minus a 10-unit margin is split into three bands, however many signals the
        // list holds. Each trace's anchor is its band centre taken from height-5. With a height of
        // 150, a band is 140/3 ≈ 46.67, which puts the first three anchors at 121.67, 75 and
        // 28.33.
        final float leadSectionHeight = (this.getHeight() - 10) / 3f; 
        
        for(int signalIdx = 0; signalIdx < xyzSignals.size(); signalIdx++) {
            this.drawLeadWithLabelAndMarkers(
                    context,
                    AbstractRhythm.AVERAGE_MARKER,
                    recordingData.getAverageSampleList().getSampleList(xyzSignals.get(signalIdx)),
                    0, 1, 10, this.getHeight()-5 - (signalIdx * leadSectionHeight + leadSectionHeight / 2f),
                    new RhythmConfig(averageScale));
        }
    }
}
