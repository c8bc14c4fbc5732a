/*
 * Lays out the ST table for the exercise steps, at most 40 lines per landscape page. attach
 * derives the page count from the number of entries in the step map. For each page it computes the
 * first line index and the number of lines, and passes both to createPage. Every page repeats the
 * header, patient information and measurement headers; only STTableBody receives the line window.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.recording.exercise.report.component.AdditionalMeasurementHeader;
import ch.schiller.recording.exercise.report.component.GeneralMeasurementHeader;
import ch.schiller.recording.exercise.report.component.STTableBody;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A short ST table with one line for each step.
 * If the number of steps is higher than the maximum number of lines that fit in one page,
 * more pages are added.
 * 
 */
public class Report_EECG_STTABLE_1PAGE extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "EECG_STTABLE_1PAGE";

    /**
     * Maximum number of lines that fit on one page.
     */
    private static final int NUMBER_OF_LINES = 40;

    /**
     * Public no-argument constructor.
     */
    public Report_EECG_STTABLE_1PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_STTABLE_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // Calculate required number of pages here.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();

        // Ceiling division of the step count by NUMBER_OF_LINES: 85 steps give 2 full pages with 5
        // left over, so 3 pages; 80 steps give exactly 2; an empty step map gives 0, and no page
        // is added.
        int numberOfPages = recordingData.getStepMap().size() % NUMBER_OF_LINES == 0
                ? recordingData.getStepMap().size() / NUMBER_OF_LINES
                : (recordingData.getStepMap().size() / NUMBER_OF_LINES) + 1;

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
            // Zero-based offset of the first step on this page: 0, 40, 80 and so on.
            int lineIdx = pageIdx * NUMBER_OF_LINES;
            // Only a page that would run past the end takes the remainder. With 85 steps the third
            // page starts at 80, and 120 exceeds 85, so it holds 85 % 40 = 5 lines. With 80 steps
            // the second page starts at 40, and 80 is not greater than 80, so it keeps 40 rather
            // than 80 % 40 = 0.
            int lineCount = lineIdx + NUMBER_OF_LINES > recordingData.getStepMap().size()
                    ? recordingData.getStepMap().size() % NUMBER_OF_LINES
                    : NUMBER_OF_LINES;

            context.addPage(
                    createPage(
                            reportData,
                            lineIdx,
                            lineCount));
        }
    }

    private ReportPage createPage(ReportData reportData, int lineIdx, int lineCount) {
        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new PatientRecordingInformation(reportData.getReportConfig(), false));
        fragments.add(new GeneralMeasurementHeader(reportData.getReportConfig(), true));
        // Here the abort reason flag follows the configuration's isShowAbortReason, whereas the
        // summary format always passes false. The values 157 and 150 also differ from the 50 and
        // 116 used there.
        fragments.add(new AdditionalMeasurementHeader(
                reportData.getReportConfig(),
                reportData.getReportConfig().isShowAbortReason(),
                157.0F,
                150.0F));
        // STTableBody gets the same window that attach computed, so the table rows are split
        // across pages without gaps or overlap.
        fragments.add(new STTableBody(
                reportData.getReportConfig(),
                lineIdx,
                lineCount));

        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

}
