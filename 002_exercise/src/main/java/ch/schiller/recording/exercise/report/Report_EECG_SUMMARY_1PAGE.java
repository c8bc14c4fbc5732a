/*
 * Builds the exercise summary pages. Each page repeats the header, patient information,
 * interpretation, general, duration and additional measurement blocks, followed by a SummaryBody
 * with up to 30 step-table lines. attach splits the step map into 30-line windows the same way the
 * ST table format does with 40. needsCoverPage asks the inherited doesInterpretationFit whether
 * the interpretation fits within the line and wrap limits that createPage also hands to
 * InterpretationHeader.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.recording.exercise.report.component.AdditionalMeasurementHeader;
import ch.schiller.recording.exercise.report.component.DurationDataHeader;
import ch.schiller.recording.exercise.report.component.GeneralMeasurementHeader;
import ch.schiller.recording.exercise.report.component.SummaryBody;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Summary of ECG report.
 * If necessary, additional pages are added for all steps.
 * 
 */
public class Report_EECG_SUMMARY_1PAGE extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "EECG_SUMMARY_1PAGE";

    /**
     * Maximum number of interpretation lines per column.
     */
    private static final int INTERPRETATION_MAX_LINES_PER_COLUMN = 17;

    /**
     * Defines the wrap length for a single line of the interpretation table.
     */
    private static final int INTERPRETATION_WRAP_LENGTH = 100;

    /**
     * Maximum number of lines in the step table that fit on one page.
     */
    private static final int NUMBER_OF_LINES = 30;

    /**
     * Public no-argument constructor.
     */
    public Report_EECG_SUMMARY_1PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_SUMMARY_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // Calculate required number of pages here.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();

        // Ceiling division by 30: 65 steps give 2 full pages plus 5, so 3 pages; 60 steps give 2;
        // with no steps the count is 0, and attach adds no page at all, not even the header
        // blocks.
        int numberOfPages = recordingData.getStepMap().size() % NUMBER_OF_LINES == 0
                ? recordingData.getStepMap().size() / NUMBER_OF_LINES
                : (recordingData.getStepMap().size() / NUMBER_OF_LINES) + 1;

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
            int lineIdx = pageIdx * NUMBER_OF_LINES;
            // The remainder applies only to a page that would overrun. With 65 steps the third
            // page starts at 60 and holds 65 % 30 = 5 lines. With 60 steps the second page starts
            // at 30, and 60 is not greater than 60, so it keeps 30 instead of 0.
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

    /**
     * A cover page is requested exactly when the interpretation does not fit. The fit check uses
     * the same two constants that InterpretationHeader receives in createPage.
     */
    @Override
    public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData) {
        return !doesInterpretationFit(
                gfxContext,
                reportData,
                INTERPRETATION_MAX_LINES_PER_COLUMN,
                INTERPRETATION_WRAP_LENGTH);
    }

    private ReportPage createPage(ReportData reportData, int lineIdx, int lineCount) {
        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new PatientRecordingInformation(reportData.getReportConfig()));
        fragments.add(new InterpretationHeader(
                reportData.getReportConfig(),
                INTERPRETATION_MAX_LINES_PER_COLUMN,
                INTERPRETATION_WRAP_LENGTH));
        fragments.add(new GeneralMeasurementHeader(reportData.getReportConfig(), false));
        fragments.add(new DurationDataHeader(reportData.getReportConfig()));
        // The flag is fixed here and ignores the configuration's isShowAbortReason, which the ST
        // table format consults.
        fragments.add(new AdditionalMeasurementHeader(
                reportData.getReportConfig(),
                false, /* The abort reason is not shown in this report. */
                50.0F,
                116.0F));
        // Only the body gets the step window; every other block is identical on each page.
        fragments.add(new SummaryBody(
                reportData.getReportConfig(),
                lineIdx,
                lineCount));

        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

}
