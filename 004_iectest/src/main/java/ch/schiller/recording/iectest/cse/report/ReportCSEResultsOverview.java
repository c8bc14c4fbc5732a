/*
 * Report format that adds exactly one landscape overview page, holding the device information
 * fragment and the CSE intervals component. Like the full-disclosure format, it accepts only
 * recording data that is an AnalogCSEReportModel. attach delegates page construction to createPage
 * and adds the result to the context.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.AbstractNormReportFormat;
import ch.schiller.recording.iectest.common.report.DeviceInformationFragment;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportCSEResultsOverview extends AbstractNormReportFormat {

    public static final String KEY = "CSE_RESULTS_OVERVIEW";

    public ReportCSEResultsOverview() {
        super(KEY);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(ReportCSEResultsOverview.class, "ReportCSEResultsOverview.DisplayName");
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        return reportData.getRecordingData() instanceof AnalogCSEReportModel;
    }

    @Override
    public void attach(IReportContext reportContext, ReportData reportData) {
        // Exactly one page is added per call, however many norm tests the model holds.
        reportContext.addPage(createPage(reportData));
    }

    private ReportPage createPage(ReportData reportData) {
        final AnalogCSEReportModel reportModel = (AnalogCSEReportModel) reportData.getRecordingData();
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        // Device information sits at relative y 170 and the intervals at 130; rows in this package
        // move down by decreasing y, so the device block sits above the intervals.
        fragments.add(new DeviceInformationFragment(reportData.getReportConfig(), 170));
        fragments.add(new CSEIntervalsComponent(reportData.getReportConfig(), 130));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}
