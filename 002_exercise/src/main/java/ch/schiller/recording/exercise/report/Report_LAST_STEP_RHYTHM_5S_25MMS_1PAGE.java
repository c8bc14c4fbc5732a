/*
 * Builds one landscape page for the last exercise step, with its rhythm split across two columns.
 * attach asks LeadSetLayouts to divide the configured leads into two columns using the configured
 * lead order. It then passes column 0, column 1 and the last step index to createPage. The page
 * carries a header, patient information, a step measurement header, an ST table header for that
 * step, a default-sized grid, a RhythmTwoColumn trace and a watermark. supportsReportData accepts
 * the data when any step has a rhythm sample list, and the wave scale pairs the 25 speed constant
 * with the configured amplitude.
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

/**
 * Rhythms of the last step, all on one page.
 * 
 */
public class Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "LAST_STEP_RHYTHM_5S_25MMS_1PAGE";

    /**
     * Amplitude descriptor for this key, defaulting to AMPL_10MMV. It is registered in the
     * constructor so that getRhythmWaveScale can read the configured value.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(
            KEY,
            ERhythmAmplitude.AMPL_10MMV);

    /**
     * Public no-argument constructor.
     */
    public Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();
        // The layout is computed before the step check, so it is built even when the step map is
        // empty and no page follows.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(
                reportData.getRecordingData().getLeadConfiguration(),
                reportData.getReportConfig().getLeadOrder(),
                2);

        // Zero-based position of the last step: 5 steps give 4, and no steps give -1, which skips
        // the page.
        int stepIdx = recordingData.getStepMap().size() - 1;

        if (stepIdx >= 0) {
            // Columns 0 and 1 match the column count of 2 requested above; changing that count
            // would also require changing these indices.
            context.addPage(
                    createPage(
                            reportData,
                            leadSetLayout.getSignalsForColumn(0),
                            leadSetLayout.getSignalsForColumn(1),
                            stepIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();
        // Any step with a rhythm sample list qualifies, not only the last step that attach
        // renders.
        return recordingData.getStepMap().values().stream()
                .map(ExerciseStep::getRhythmSampleList)
                .anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(
            ReportData reportData,
            List<ISignal> signalsFirstColumn,
            List<ISignal> signalsSecondColumn,
            int stepIdx) {
        ReportConfig config = reportData.getReportConfig();

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        // stepIdx is shared by StepMeasurementHeader, STTableHeader and RhythmTwoColumn, so all
        // three describe the same step.
        fragments.add(new StepMeasurementHeader(config, stepIdx, true));
        fragments.add(new STTableHeader(config, stepIdx));
        // The grid and watermark use their constructors without a size, unlike the 10 s format,
        // which passes 270 by 175.
        fragments.add(new GridLayer(config));
        fragments.add(new RhythmTwoColumn(
                config,
                getRhythmWaveScale(config),
                signalsFirstColumn,
                signalsSecondColumn,
                stepIdx));
        fragments.add(new WatermarkLayer(config));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        return new WaveScale(
                EWaveSpeed.SPEED_25MMS,
                config.getParamValue(RHYTHM_AMPLITUDE));
    }

}
