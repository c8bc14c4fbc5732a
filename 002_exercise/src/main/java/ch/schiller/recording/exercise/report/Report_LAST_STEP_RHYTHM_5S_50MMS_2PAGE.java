/*
 * Builds a two-page landscape rhythm report for only the last exercise step, at a fixed 50 mm/s
 * with a configurable amplitude. The constructor registers the supported lead groups and the
 * amplitude parameter, and supportsReportData decides whether the format applies. attach splits
 * the leads into two columns and adds one page per column. createPage builds the same components
 * for each page; the pages differ only in their lead list and first-page flag.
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

public class Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE extends AbstractEecgReportFormat {

    public static final String KEY = "LAST_STEP_RHYTHM_5S_50MMS_2PAGE";

    /**
     * Amplitude descriptor keyed by this report's KEY, defaulting to AMPL_10MMV; it is registered
     * in the constructor and read back in getRhythmScale.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
            ERhythmAmplitude.AMPL_10MMV);

    public Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Leads are split into two columns in the configured lead order; column 0 feeds the first
        // page and column 1 the second.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);

        // The last step is taken as size minus one: with three steps stepIdx is 2, while an empty
        // step map gives -1, so the guard fails and no page is added.
        final int stepIdx = recordingData.getStepMap().size() - 1;
        if (stepIdx >= 0) {
            context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0), true, stepIdx));
            // Only this second page passes false as the first-page flag.
            context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(1), false, stepIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // The cast throws ClassCastException if the recording data is not an exercise model. The
        // format applies when at least one step has a non-null rhythm sample list, and an empty
        // step map yields false.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        return recordingData.getStepMap().values().stream().map(ExerciseStep::getRhythmSampleList).anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(ReportData reportData, List<ISignal> signals, boolean first, int stepIdx) {
        ReportConfig config = reportData.getReportConfig();

        // The grid is added before the rhythm traces and the watermark last, and ReportPage
        // receives the list in this order.
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        fragments.add(new StepMeasurementHeader(config, stepIdx, true));
        fragments.add(new STTableHeader(config, stepIdx));
        fragments.add(new GridLayer(config));
        fragments.add(new RhythmOneColumnEnhanced(config, signals, getRhythmScale(config), first, stepIdx));
        fragments.add(new WatermarkLayer(config));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getRhythmScale(ReportConfig config) {
        // Speed is fixed at 50 mm/s, twice the 25 mm/s of the step rhythm formats; only the
        // amplitude comes from the configuration.
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
