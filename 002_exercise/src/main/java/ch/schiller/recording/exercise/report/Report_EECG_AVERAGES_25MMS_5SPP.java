/*
 * Prints the stored average beat of each exercise step at 25 mm/s, five steps side by side on each
 * landscape page. attach counts the pages the step map needs and builds each one through
 * createPage, which stacks a header, the grids, the step averages and a watermark. addGrid and
 * addCurves both derive a column's step as pageIdx * 5 + column and stop at the same step count,
 * so every curve has a grid. The amplitude comes from a registered report parameter.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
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

public class Report_EECG_AVERAGES_25MMS_5SPP extends AbstractEecgReportFormat {

    public static final String KEY = "EECG_AVERAGES_25MMS_5SPP";

    /**
     * Configurable amplitude of the averages, defaulting to AMPL_10MMV; the constructor registers
     * it and getAverageWaveScale reads it back.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    /**
     * Columns per page; it sets the page count, each column's step index and the footer choice.
     */
    private static final int NUMBER_OF_STEPS = 5;


    public Report_EECG_AVERAGES_25MMS_5SPP() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        registerParameter(AVERAGE_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_AVERAGES_25MMS_5SPP.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Ceiling division by five: 12 steps give 12 % 5 = 2, so 12 / 5 + 1 = 3 pages, 10 steps
        // give exactly 2, and an empty step map adds no page.
        int numberOfPages = (recordingData.getStepMap().size() % NUMBER_OF_STEPS == 0
                ? recordingData.getStepMap().size() / NUMBER_OF_STEPS
                : recordingData.getStepMap().size() / NUMBER_OF_STEPS + 1);

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
            context.addPage(createPage(reportData, pageIdx));
        }
    }

    private ReportPage createPage(ReportData reportData, int pageIdx) {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        addGrid(fragments, reportData, pageIdx);
        addCurves(fragments, reportData, pageIdx);
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270f, 165f));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData, int pageIdx) {
        IExerciseEcgReportModel model = (IExerciseEcgReportModel) reportData.getRecordingData();
        float xOffset = 0f;
        for (int index = 0; index < NUMBER_OF_STEPS; index++) {
            // Page 2, column 1 shows step 11.
            int stepIdx = (pageIdx * NUMBER_OF_STEPS) + index;
            // A last page with fewer than five steps stops here and leaves the later columns
            // empty; addCurves uses the same test, so grids and curves stay paired.
            if (stepIdx >= model.getStepMap().size()) {
                break;
            }

            fragments.add(new GridLayer(reportData.getReportConfig(), xOffset, 0f, 50f, 165f));
            xOffset += 55f;
        }
    }

    private void addCurves(List<AbstractReportComponent> fragments, ReportData reportData, int pageIdx) {
        IExerciseEcgReportModel model = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Built once per page, so every column on it shares the same speed and amplitude.
        WaveScale averageWaveScale = getAverageWaveScale(reportData.getReportConfig());
        float xOffset = 0f;
        for (int index = 0; index < NUMBER_OF_STEPS; index++) {
            int stepIdx = (pageIdx * NUMBER_OF_STEPS) + index;
            if (stepIdx >= model.getStepMap().size()) {
                break;
            }

            fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, 0f, stepIdx, getStepAverageConfig(stepIdx, averageWaveScale)));
            xOffset += 55f;
        }
    }

    private StepAverageConfig getStepAverageConfig(int stepIdx, WaveScale averageScale) {
        // The footer follows the column, not the step: column 0 shows the scale label, column 2
        // the J-point label and column 4 the ST label. Step 7 is in column 2 and gets the J-point
        // label, while a last page holding steps 10 and 11 shows only the scale label.
        switch (stepIdx % NUMBER_OF_STEPS) {
            case 0:
                return new StepAverageConfig(StepAverageConfig.Footer.ScaleLabel, averageScale);
            case 2:
                return new StepAverageConfig(StepAverageConfig.Footer.JPointLabel, averageScale);
            case 4:
                return new StepAverageConfig(StepAverageConfig.Footer.STLabel, averageScale);
            default:
                return new StepAverageConfig(StepAverageConfig.Footer.None, averageScale);
        }
    }

    private WaveScale getAverageWaveScale(ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }

}
