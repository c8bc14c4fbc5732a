/*
 * Builds an exercise ECG report that adds two landscape pages per exercise step, drawing each
 * step's rhythm strips at 50 mm/s. The lead layout is split into two columns, and each page shows
 * one column. attach walks step indices from zero up to the size of the step map. For each step it
 * calls createPage twice, once per column. Both pages get the same stack of header, grid, rhythm
 * and watermark components and differ only in the signals and the first flag. The rhythm amplitude
 * is a per-format config parameter, registered in the constructor and read back by getRhythmScale
 * each time a page is built.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.ISignal;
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
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumnEnhanced;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Exercise report with two pages per step, each page showing one column of the
 * lead layout as rhythm strips at 50 mm/s.
 */
public class Report_STEP_RHYTHMS_5S_50MMS_2PAGE extends AbstractEecgReportFormat {
   
    public final static String KEY = "STEP_RHYTHMS_5S_50MMS_2PAGE";
        
    /**
     * Amplitude parameter keyed to this format's KEY, defaulting to AMPL_10MMV; the constructor
     * registers it and getRhythmScale reads its configured value.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    
    public Report_STEP_RHYTHMS_5S_50MMS_2PAGE() {
        super(KEY);
        
        // supportedLeadGroups is inherited state; this format declares the 12-, 15- and 16-lead
        // groups.
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        
        this.registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(final Locale locale) {
        return I18N.translate(Report_STEP_RHYTHMS_5S_50MMS_2PAGE.class, getKey(), locale);
    }
    
    @Override
    public void attach(final IReportContext context, final ReportData reportData) {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // The layout is built from the recording's lead configuration and the configured lead
        // order with a column count of 2, so getSignalsForColumn(0) and getSignalsForColumn(1)
        // below cover the two columns.
        final LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);
        
        // Steps are addressed by position 0..size-1, not by map key. With 3 steps this adds 6
        // pages in the order step 0 col 0, step 0 col 1, step 1 col 0, step 1 col 1, and so on. An
        // empty step map adds no pages.
        for (int stepIdx = 0; stepIdx < recordingData.getStepMap().size(); stepIdx++) {
            context.addPage(this.createPage(reportData, leadSetLayout.getSignalsForColumn(0), true, stepIdx));
            context.addPage(this.createPage(reportData, leadSetLayout.getSignalsForColumn(1), false, stepIdx));
        }
    }
    
    @Override 
    public boolean supportsReportData(final ReportData reportData) {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel)reportData.getRecordingData(); 
        // Returns true as soon as any step has a non-null rhythm sample list, and false for an
        // empty step map. attach still adds pages for steps whose list is null.
        return recordingData.getStepMap()
                .values()
                .stream()
                .map(ExerciseStep::getRhythmSampleList)
                .anyMatch(Objects::nonNull);
    }
    
    /**
     * first is true only for the column-0 page and goes to the rhythm component. stepIdx goes to
     * the step header, the ST table and the rhythm component.
     */
    private ReportPage createPage(final ReportData reportData, final List<ISignal> signals, final boolean first, final int stepIdx) {
        final ReportConfig config = reportData.getReportConfig();
        
        // Components are listed as header, patient info, step measurement header, ST table, grid,
        // rhythm strips and watermark, and ReportPage receives them in that order.
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        fragments.add(new StepMeasurementHeader(config, stepIdx, false));
        fragments.add(new STTableHeader(config, stepIdx));
        fragments.add(new GridLayer(config));
        fragments.add(new RhythmOneColumnEnhanced(config, signals, this.getRhythmScale(config), first, stepIdx));
        fragments.add(new WatermarkLayer(config));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
    
    /**
     * Speed is fixed at 50 mm/s, and only the amplitude comes from configuration.
     */
    private WaveScale getRhythmScale(final ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
    
}
