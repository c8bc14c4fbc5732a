/*
 * Builds a one-page exercise ECG summary with five chosen average beats in fixed columns at 25
 * mm/s: last pre-test, maximum load, ST maximum, first recovery and last recovery. createPage
 * draws five grids unconditionally, then calls one add method per column with its x offset and
 * shares a single StepDataProvider for the time-to-step lookups. Each add method translates its
 * column title, then places either an average for that moment or, when the model lacks the moment,
 * a NoStepAverageHeader with the same title. Footers run scale, none, J-point, none, ST across the
 * five columns.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.component.NoStepAverageHeader;
import ch.schiller.recording.exercise.report.component.STMaxAverage;
import ch.schiller.recording.exercise.report.component.StepAverage;
import ch.schiller.recording.exercise.report.component.StepAverageConfig;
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
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Report_EECG_COMP_AVERAGES_25MMS_1PAGE extends AbstractEecgReportFormat {

    public static final String KEY = "EECG_COMP_AVERAGES_25MMS_1PAGE";

    /**
     * Amplitude used by all five averages, defaulting to AMPL_10MMV; getAverageWaveScale reads it.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    /**
     * Only the grid count uses this; the five content columns are wired by hand in createPage, so
     * raising it without another add method leaves an extra grid with nothing on it.
     */
    private static final int NUMBER_OF_STEPS = 5;


    public Report_EECG_COMP_AVERAGES_25MMS_1PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        registerParameter(AVERAGE_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // Exactly one page is added, whatever the number of steps.
        context.addPage(createPage(reportData));
    }

    private ReportPage createPage(ReportData reportData) {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        addGrid(fragments, reportData);
        // Converts recorded time keys into step-map indices for the four time-based columns, using
        // the report locale.
        StepDataProvider provider = new StepDataProvider(reportData.getReportConfig().getLocale());
        // Offsets grow by 55 per column (0, 55, 110, 165, 220), matching the spacing of the grids
        // from addGrid.
        addLastPreTest(fragments, reportData, provider, 0f);
        addMaxLoad(fragments, reportData, provider, 55f);
        addSTMax(fragments, reportData, provider, 110f);
        addFirstRecovery(fragments, reportData, provider, 165f);
        addLastRecovery(fragments, reportData, provider, 220f);
        // The watermark is appended after all five columns.
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270f, 165f));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    /**
     * All five grids are drawn whether or not their columns have data, so a column that falls back
     * to a placeholder header still has its grid.
     */
    private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData) {
        float xOffset = 0, yOffset = 0;
        for (int index = 0; index < NUMBER_OF_STEPS; index++) {
            fragments.add(new GridLayer(reportData.getReportConfig(), xOffset, yOffset, 50f, 165f));
            xOffset += 55;
        }
    }

    /**
     * The last J-point in the event list selects a reference type, which is then looked up in the
     * reference map; a type missing from the map yields null, and addSTMax turns that into a
     * placeholder.
     */
    private ExerciseReference getStMax(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        Map<EExerciseReferenceType, ExerciseReference> references = recordingData.getReferenceMap();
        return references.get(EExerciseReferenceType.fromJPoint(
            new ExerciseDataProvider(reportData.getReportConfig().getLocale())
                .getLastJPoint(recordingData.getEventList())));
    }

    private void addLastPreTest(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider provider, float xOffset) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        Integer lastPreTestTime = recordingData.getLastPreTestTime();
        // Translated before the null check because the title appears both with the average and in
        // the placeholder.
        String title = I18N.translate(
            Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class,
            "CompactAverages.lastPreTestTime.text",
            reportData.getReportConfig().getLocale());
        // A null last pre-test time leaves the column with only its title.
        if (Objects.nonNull(lastPreTestTime)) {
            StepAverageConfig config = new StepAverageConfig(
                    StepAverageConfig.Footer.ScaleLabel,
                    title,
                    getAverageWaveScale(reportData.getReportConfig()));
            // StepAverage takes a step index, so the time key is first converted against the step
            // map.
            fragments.add(new StepAverage(
                    reportData.getReportConfig(),
                    xOffset, 0f,
                    provider.convertTimeKeyToStepIndex(recordingData.getStepMap(), lastPreTestTime),
                    config));

        } else {
            fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));

        }
    }

    private void addMaxLoad(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider provider, float xOffset) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        Integer maxLoadTime = recordingData.getMaxLoadTime();
        String title = I18N.translate(
            Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class,
            "CompactAverages.maxLoadTime.text",
            reportData.getReportConfig().getLocale());
        // The maximum-load column has no footer.
        if (Objects.nonNull(maxLoadTime)) {
            StepAverageConfig config = new StepAverageConfig(
                    StepAverageConfig.Footer.None,
                    title,
                    getAverageWaveScale(reportData.getReportConfig()));
            fragments.add(new StepAverage(
                    reportData.getReportConfig(),
                    xOffset, 0f,
                    provider.convertTimeKeyToStepIndex(recordingData.getStepMap(), maxLoadTime),
                    config));

        } else {
            fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));

        }
    }

    private void addSTMax(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider provider, float xOffset) {
        ExerciseReference stMax = getStMax(reportData);
        String title = I18N.translate(
            Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class,
            "CompactAverages.stMaxTime.text",
            reportData.getReportConfig().getLocale());
        // STMaxAverage draws from the reference itself rather than from a step index, and this
        // middle column carries the J-point footer.
        if (Objects.nonNull(stMax)) {
            StepAverageConfig config = new StepAverageConfig(
                    StepAverageConfig.Footer.JPointLabel,
                    title,
                    getAverageWaveScale(reportData.getReportConfig()));
            fragments.add(new STMaxAverage(
                    reportData.getReportConfig(),
                    xOffset, 0f,
                    stMax,
                    config));

        } else {
            fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));

        }
    }

    private void addFirstRecovery(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider provider, float xOffset) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        Integer firstRecoveryTime = recordingData.getFirstRecoveryTime();
        String title = I18N.translate(
            Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class,
            "CompactAverages.firstRecoveryTime.text",
            reportData.getReportConfig().getLocale());
        // Same pattern for the first recovery moment, without a footer.
        if (Objects.nonNull(firstRecoveryTime)) {
            StepAverageConfig config = new StepAverageConfig(
                    StepAverageConfig.Footer.None,
                    title,
                    getAverageWaveScale(reportData.getReportConfig()));
            fragments.add(new StepAverage(
                    reportData.getReportConfig(),
                    xOffset, 0f,
                    provider.convertTimeKeyToStepIndex(recordingData.getStepMap(), firstRecoveryTime),
                    config));

        } else {
            fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));

        }
    }

    private void addLastRecovery(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider provider, float xOffset) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        Integer lastRecoveryTime = recordingData.getLastRecoveryTime();
        String title = I18N.translate(
            Report_EECG_COMP_AVERAGES_25MMS_1PAGE.class,
            "CompactAverages.lastRecoveryTime.text",
            reportData.getReportConfig().getLocale());
        // The last column closes the row with the ST label footer.
        if (Objects.nonNull(lastRecoveryTime)) {
            StepAverageConfig config = new StepAverageConfig(
                    StepAverageConfig.Footer.STLabel,
                    title,
                    getAverageWaveScale(reportData.getReportConfig()));
            fragments.add(new StepAverage(
                    reportData.getReportConfig(),
                    xOffset, 0f,
                    provider.convertTimeKeyToStepIndex(recordingData.getStepMap(), lastRecoveryTime),
                    config));

        } else {
            fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));

        }
    }

    /**
     * Speed is fixed at 25 mm/s and only the amplitude is configurable; each column that draws an
     * average builds its own WaveScale here.
     */
    private WaveScale getAverageWaveScale(ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }

}
