/*
 * Report format that adds one landscape page per CSE norm test, each holding a single
 * CSERecordingComponent. supportsReportData accepts only recording data that is an
 * AnalogCSEReportModel. attach relies on that check having passed, because it casts without
 * testing again. Pages reach the context in the order getNormTests returns the tests.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.AbstractNormReportFormat;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;
import ch.schiller.recording.iectest.cse.report.model.CSERecordingResultReportModel;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportCSEResultsFullDisclosure extends AbstractNormReportFormat {

    /**
     * Passed to the base constructor as the identifier of this format.
     */
    public static final String KEY = "CSE_RESULTS_FULL_DISCLOSURE";

    public ReportCSEResultsFullDisclosure() {
        super(KEY);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(ReportCSEResultsFullDisclosure.class, "ReportCSEResultsFullDisclosure.DisplayName");
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // instanceof is false for null recording data, so data without a recording is rejected.
        return reportData.getRecordingData() instanceof AnalogCSEReportModel;
    }

    @Override
    public void attach(IReportContext reportContext, ReportData reportData) {
        final AnalogCSEReportModel reportModel = (AnalogCSEReportModel) reportData.getRecordingData();

        // An empty test list adds no pages at all.
        for (final CSERecordingResultReportModel dataModel : reportModel.getNormTests()) {
            reportContext.addPage(createPage(reportData.getReportConfig(), dataModel));
        }
    }

    private ReportPage createPage(ReportConfig reportConfig, CSERecordingResultReportModel recordingReportModel) {
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        // Placed at relative y 176, with the component's own 80 height below that position.
        fragments.add(new CSERecordingComponent(reportConfig, 176, recordingReportModel));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}
