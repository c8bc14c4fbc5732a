/*
 * Draws the filtered X, Y and Z signals of an SA-ECG recording as three stacked traces, labelled
 * only with the wave scale. draw casts the recording data to the SA-ECG model and then plots each
 * of the fixed signals from the filtered sample list. It uses the same three-band layout and scale
 * handling as AverageLayer.
 */
package ch.schiller.recording.saecg.report.component;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.saecg.report.ISaEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class FilteredLayer extends AbstractRhythm {
    
    private final WaveScale averageScale;
    
    public FilteredLayer(final ReportConfig config, final WaveScale averageScale, final float xOffset) {   
        super(config, xOffset, 0, 270, 150);
        this.averageScale = averageScale;
    }
    
    @Override
    public void draw(final IGraphicsContext gfx, final ReportData reportData) throws IOException {
        ISaEcgReportModel recordingData = (ISaEcgReportModel)reportData.getRecordingData();
        
        this.drawScaleLabel(gfx, 5, 2, averageScale.toDisplayString(this.getLocale()));
        this.drawFiltered(gfx, recordingData);
    }
    
    private void drawFiltered(final IGraphicsContext context, final ISaEcgReportModel recordingData) throws IOException {
        // The order sets the band placement: X gets the anchor nearest height-5 and Z the one
        // nearest the margin.
        final List<ISignal> xyzSignals = Arrays.asList(EECGSignal.SAECG_X_FILTERED, EECGSignal.SAECG_Y_FILTERED, EECGSignal.SAECG_Z_FILTERED);
                
        if(!xyzSignals.isEmpty()) {
            // Each anchor is height-5 minus the band centre. With a height of 150 and bands of
            // 140/3, the traces sit at about 121.67, 75 and 28.33.
            final float leadSectionHeight = (this.getHeight() - 10) / 3f; 
            
            for(int signalIdx = 0; signalIdx < xyzSignals.size(); signalIdx++) {
                this.drawLeadWithLabelAndMarkers(context, AbstractRhythm.AVERAGE_MARKER, recordingData.getFilteredSampleList().getSampleList(xyzSignals.get(signalIdx)), 0, 1, 10, this.getHeight()-5 - (signalIdx * leadSectionHeight + leadSectionHeight / 2f), new RhythmConfig(averageScale));
            }
        }
    }
}
