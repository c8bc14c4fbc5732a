/*
 * Produces one landscape page per exercise step, with all leads in a single rhythm column at 25
 * mm/s. attach lays the leads out as one column and reuses that lead list for every step's page.
 * Unlike the other step formats, each page has only a general header and a short step header. The
 * grid, rhythm and watermark are all sized by the class's fixed width and height, so they cover
 * the same area.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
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

public class Report_STEP_RHYTHMS_10S_25MMS_1PAGE extends AbstractEecgReportFormat {

    public static final String KEY = "STEP_RHYTHMS_10S_25MMS_1PAGE";

    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
            ERhythmAmplitude.AMPL_10MMV);

    /**
     * This width and height are passed to the grid, rhythm and watermark components alike, so
     * changing either value resizes all three together.
     */
    private static final float GRID_WIDTH = 270;
    private static final float GRID_HEIGHT = 175;

    public Report_STEP_RHYTHMS_10S_25MMS_1PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_STEP_RHYTHMS_10S_25MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // A column count of 1 puts the leads in column 0, the only column read below.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 1);

        // One page per step index in ascending order; an empty step map adds no page.
        for (int step = 0; step < recordingData.getStepMap().size(); step++) {
            context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0), step));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Applies only if some step has a non-null rhythm sample list; an empty step map gives
        // false.
        return recordingData.getStepMap().values().stream().map(ExerciseStep::getRhythmSampleList).anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(ReportData reportData, List<ISignal> signals, int stepIdx) {
        ReportConfig config = reportData.getReportConfig();

        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        // ShortStepHeader takes the place of the patient information, measurement header and ST
        // table that the other step formats add.
        fragments.add(new ShortStepHeader(config, stepIdx, true));
        fragments.add(new GridLayer(config, GRID_WIDTH, GRID_HEIGHT));
        fragments.add(new RhythmOneColumn(config, getRhythmScale(config), signals, stepIdx, GRID_WIDTH, GRID_HEIGHT));
        fragments.add(new WatermarkLayer(config, GRID_WIDTH, GRID_HEIGHT));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getRhythmScale(ReportConfig config) {
        // Speed is fixed at 25 mm/s; the amplitude comes from the registered parameter.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
