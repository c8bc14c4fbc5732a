/*
 * Lays out the stored average beats of the exercise steps at 50 mm/s, five steps per landscape
 * page, one column each. attach derives the page count from the step map, and createPage fills
 * each page with a header, one grid and one StepAverage per occupied column, and a watermark. Both
 * column loops compute the step as pageIdx * 5 + column and break at the step count, which keeps
 * grids and curves aligned. The amplitude is a report parameter with a default.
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

public class Report_EECG_AVERAGES_50MMS_5SPP extends AbstractEecgReportFormat {

    public static final String KEY = "EECG_AVERAGES_50MMS_5SPP";

    /**
     * Amplitude parameter, defaulting to AMPL_10MMV; the constructor registers it and
     * getAverageWaveScale reads it on each page.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    /**
     * Steps per page; it also picks the footer through stepIdx % 5.
     */
    private static final int NUMBER_OF_STEPS = 5;


    public Report_EECG_AVERAGES_50MMS_5SPP() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        registerParameter(AVERAGE_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_AVERAGES_50MMS_5SPP.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Rounds up: 7 steps give 7 / 5 + 1 = 2 pages, 5 steps give 1 page, and 0 steps give none.
        int numberOfPages = (recordingData.getStepMap().size() % NUMBER_OF_STEPS == 0
        ? recordingData.getStepMap().size() / NUMBER_OF_STEPS
        : recordingData.getStepMap().size() / NUMBER_OF_STEPS + 1);

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) context.addPage(createPage(reportData, pageIdx));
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
        float xOffset = 0, yOffset = 0;
        for (int index = 0; index < NUMBER_OF_STEPS; index++) {
            int stepIdx = (pageIdx * NUMBER_OF_STEPS) + index;
            // On a partial last page the loop ends early; addCurves breaks on the same condition,
            // so each grid gets a curve.
            if (stepIdx >= model.getStepMap().size()) break;

            fragments.add(new GridLayer(reportData.getReportConfig(), xOffset, yOffset, 50f, 165f));
            // Each column sits 55 units to the right of the previous one, matching the spacing in
            // addCurves.
            xOffset += 55;
        }
    }

    private void addCurves(List<AbstractReportComponent> fragments, ReportData reportData, int pageIdx) {
        IExerciseEcgReportModel model = (IExerciseEcgReportModel) reportData.getRecordingData();
        // One scale per page, shared by every column.
        WaveScale averageWaveScale = getAverageWaveScale(reportData.getReportConfig());
        float xOffset = 0, yOffset = 0;
        for (int index = 0; index < NUMBER_OF_STEPS; index++) {
            int stepIdx = (pageIdx * NUMBER_OF_STEPS) + index;
            if (stepIdx >= model.getStepMap().size()) break;

            fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, yOffset, stepIdx, getStepAverageConfig(stepIdx, averageWaveScale)));
            xOffset += 55;
        }
    }

    private StepAverageConfig getStepAverageConfig(int stepIdx, WaveScale averageScale) {
        // Column 0 shows the scale label, column 2 the J-point label and column 4 the ST label,
        // while columns 1 and 3 have none. Step 9 falls in column 4 (9 % 5 = 4) and gets the ST
        // label.
        switch (stepIdx % NUMBER_OF_STEPS) {
            case 0: return new StepAverageConfig(StepAverageConfig.Footer.ScaleLabel, averageScale);
            case 2: return new StepAverageConfig(StepAverageConfig.Footer.JPointLabel, averageScale);
            case 4: return new StepAverageConfig(StepAverageConfig.Footer.STLabel, averageScale);
            default: return new StepAverageConfig(StepAverageConfig.Footer.None, averageScale);
        }
    }

    private WaveScale getAverageWaveScale(ReportConfig config) {
        // Speed is fixed at 50 mm/s; only the amplitude comes from the report config.
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }
}
