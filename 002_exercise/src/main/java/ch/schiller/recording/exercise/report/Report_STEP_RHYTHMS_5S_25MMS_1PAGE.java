/*
 * Produces one landscape page per exercise step, with the leads in two rhythm columns at 25 mm/s.
 * attach computes a two-column lead layout once and passes both columns to each page, so every
 * page carries the full lead set for one step. Each page holds the patient information, step
 * measurement header and ST table, then the grid, rhythm and watermark components.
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
import ch.schiller.reporting.component.rhythm10s.RhythmTwoColumn;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Report_STEP_RHYTHMS_5S_25MMS_1PAGE extends AbstractEecgReportFormat {

    public static final String KEY = "STEP_RHYTHMS_5S_25MMS_1PAGE";

    /**
     * Rhythm amplitude, default AMPL_10MMV, registered in the constructor and read in
     * getRhythmScale.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
            ERhythmAmplitude.AMPL_10MMV);

    public Report_STEP_RHYTHMS_5S_25MMS_1PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_STEP_RHYTHMS_5S_25MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // A column count of 2 gives two lead lists, and both go to each page rather than one per
        // page as in the two-page format.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);

        // One page per step: an empty step map yields no pages, and four steps yield four.
        for (int step = 0; step < recordingData.getStepMap().size(); step++) {
            context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0), leadSetLayout.getSignalsForColumn(1), step));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Applies when any step has a non-null rhythm sample list; an empty step map gives false,
        // and non-exercise data fails the cast.
        return recordingData.getStepMap().values().stream().map(ExerciseStep::getRhythmSampleList).anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(ReportData reportData, List<ISignal> signalsFirstColumn, List<ISignal> signalsSecondColumn, int stepIdx) {
        ReportConfig config = reportData.getReportConfig();

        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        fragments.add(new StepMeasurementHeader(config, stepIdx, false));
        fragments.add(new STTableHeader(config, stepIdx));
        fragments.add(new GridLayer(config));
        // Both lead columns share the single wave scale returned by getRhythmScale.
        fragments.add(new RhythmTwoColumn(config, getRhythmScale(config), signalsFirstColumn, signalsSecondColumn, stepIdx));
        fragments.add(new WatermarkLayer(config));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getRhythmScale(ReportConfig config) {
        // Speed is fixed at 25 mm/s, and the amplitude comes from the configuration.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
