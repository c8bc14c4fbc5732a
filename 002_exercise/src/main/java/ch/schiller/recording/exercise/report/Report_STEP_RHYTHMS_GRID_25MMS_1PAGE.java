/*
 * Builds an exercise ECG report with one landscape page per exercise step, showing that step's
 * rhythm strips as a grid at 25 mm/s. attach iterates step indices from zero to the size of the
 * step map and adds the page from createPage for each. createPage stacks the header, patient, step
 * and ST table components, a grid layer, the rhythm grid and a watermark. The rhythm amplitude is
 * a per-format config parameter, registered in the constructor and read by getRhythmScale for
 * every page. supportsReportData accepts the data when at least one step carries rhythm samples.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.recording.exercise.report.component.STTableHeader;
import ch.schiller.recording.exercise.report.component.StepMeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm10s.RhythmGrid;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Exercise report with one page per step, showing the rhythm strips as a grid
 * at 25 mm/s.
 */
public class Report_STEP_RHYTHMS_GRID_25MMS_1PAGE extends AbstractEecgReportFormat {
   
    public final static String KEY = "STEP_RHYTHMS_GRID_25MMS_1PAGE";
        
    /**
     * Amplitude parameter keyed to this format's KEY, defaulting to AMPL_10MMV; the constructor
     * registers it and getRhythmScale reads it.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    
    public Report_STEP_RHYTHMS_GRID_25MMS_1PAGE() {
        super(KEY);
        
        // Adds the 12-, 15- and 16-lead groups to the inherited supportedLeadGroups set.
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        
        this.registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(final Locale locale) {
        return I18N.translate(Report_STEP_RHYTHMS_GRID_25MMS_1PAGE.class, getKey(), locale);
    }
    
    @Override
    public void attach(final IReportContext context, final ReportData reportData) {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        
        // Indices run 0..size-1 over the step map, so 5 steps yield 5 pages in index order and an
        // empty map yields none. No lead layout is computed here; RhythmGrid receives only the
        // config, scale and step index.
        for (int stepIdx = 0; stepIdx < recordingData.getStepMap().size(); stepIdx++) {
            context.addPage(this.createPage(reportData, stepIdx));
        }
    }
    
    @Override 
    public boolean supportsReportData(final ReportData reportData) {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel)reportData.getRecordingData(); 
        // True if any step's rhythm sample list is non-null, and false for an empty step map;
        // steps with a null list still get a page from attach.
        return recordingData.getStepMap()
                .values()
                .stream()
                .map(ExerciseStep::getRhythmSampleList)
                .anyMatch(Objects::nonNull);
    }
    
    private ReportPage createPage(final ReportData reportData, final int stepIdx) {
        final ReportConfig config = reportData.getReportConfig();
        
        // ReportPage receives the components in this order: header, patient info, step measurement
        // header, ST table, grid, rhythm grid, watermark.
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        fragments.add(new StepMeasurementHeader(config, stepIdx, false));
        fragments.add(new STTableHeader(config, stepIdx));
        fragments.add(new GridLayer(config));
        fragments.add(new RhythmGrid(config, this.getRhythmScale(config), stepIdx));
        fragments.add(new WatermarkLayer(config));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
    
    /**
     * Speed is fixed at 25 mm/s, and only the amplitude is configurable.
     */
    private WaveScale getRhythmScale(final ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
    
}
