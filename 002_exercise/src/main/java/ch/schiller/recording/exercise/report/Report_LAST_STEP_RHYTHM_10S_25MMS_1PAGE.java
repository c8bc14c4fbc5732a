/*
 * Builds one landscape page that shows the rhythm of the last exercise step in a single column.
 * attach picks the last step by its zero-based position in the step map and adds the page only
 * when the map is not empty. supportsReportData lets the format apply only when some step carries
 * a rhythm sample list. createPage stacks a header, a short step header, a grid, a RhythmOneColumn
 * trace and a watermark, all sized from GRID_WIDTH and GRID_HEIGHT. The wave scale pairs the 25
 * speed constant with the configured amplitude.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.recording.exercise.report.component.ShortStepHeader;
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
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumn;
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
public class Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "LAST_STEP_RHYTHM_10S_25MMS_1PAGE";

    /**
     * Amplitude descriptor for this format's key, defaulting to AMPL_10MMV. It is registered in
     * the constructor so that getRhythmWaveScale can read it from the configuration.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(
            KEY,
            ERhythmAmplitude.AMPL_10MMV);

    /**
     * Shared by GridLayer, RhythmOneColumn and WatermarkLayer, so all three are given the same
     * area.
     */
    private static final float GRID_WIDTH = 270.0F;

    private static final float GRID_HEIGHT = 175.0F;

    /**
     * Public no-argument constructor.
     */
    public Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // The cast requires an exercise report model; any other recording type throws
        // ClassCastException.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();
        // Position of the last entry: with 8 steps stepIdx is 7; an empty map gives -1, and the
        // check below then adds no page.
        int stepIdx = recordingData.getStepMap().size() - 1;

        if (stepIdx >= 0) {
            context.addPage(
                    createPage(
                            reportData,
                            stepIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();
        // The result is true as soon as any step has a non-null rhythm sample list, not only the
        // last step that attach renders.
        return recordingData.getStepMap().values().stream()
                .map(ExerciseStep::getRhythmSampleList)
                .anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(ReportData reportData, int stepIdx) {
        ReportConfig config = reportData.getReportConfig();
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration()
                .getSignals(config.getLeadOrder());

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(config));
        // The same stepIdx goes to the step header and to the rhythm component, so both refer to
        // the last step.
        fragments.add(new ShortStepHeader(config, stepIdx, true));

        fragments.add(new GridLayer(
                config,
                GRID_WIDTH,
                GRID_HEIGHT));
        fragments.add(new RhythmOneColumn(
                config,
                getRhythmWaveScale(config),
                signals,
                stepIdx,
                GRID_WIDTH,
                GRID_HEIGHT));
        fragments.add(new WatermarkLayer(
                config,
                GRID_WIDTH,
                GRID_HEIGHT));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        // The speed is fixed at SPEED_25MMS; only the amplitude comes from the configuration.
        return new WaveScale(
                EWaveSpeed.SPEED_25MMS,
                config.getParamValue(RHYTHM_AMPLITUDE));
    }

}
