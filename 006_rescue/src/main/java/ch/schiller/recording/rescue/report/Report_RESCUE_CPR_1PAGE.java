package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.CPRBody;
import ch.schiller.recording.rescue.report.component.RescueMeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report for a CPR recording in landscape mode. One page holds the default header, the rescue measurement header
 * and the CPR body.
 */
public class Report_RESCUE_CPR_1PAGE extends AbstractRescueReportFormat {

    /** This report's key. Please refer to {@link #getKey()} for a description. */
    public static final String KEY = "RESCUE_CPR_1PAGE";

    /** Duration of one report page in minutes. */
    public static final int  REPORT_PAGE_DURATION              = 45;
    /** = 2,700,000 ms = 2700 sec = 45 min */
    public static final int REPORT_PAGE_DURATION_MS = REPORT_PAGE_DURATION * 60_000;

    /**
     * Sole constructor.
     */
    public Report_RESCUE_CPR_1PAGE() {
        super(KEY);
        // Only LeadGroup_01 is added, so supportsLeadGroup accepts that group alone.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RESCUE_CPR_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // The cast assumes the recording data implements IRescueReportModel, although
        // supportsReportData does not check this.
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        // Uses the model's total duration rather than a defi sample count, so this report needs no
        // defi samples. The long millisecond value is narrowed to int here.
        int duration = (int) recordingData.getTotalDuration().toMillis();
        // Rounds up to whole 45-minute pages. For example, 50 min = 3,000,000 ms gives 2 pages,
        // exactly 2,700,000 ms gives 1, and zero gives none.
        int reportPages = (duration % REPORT_PAGE_DURATION_MS == 0)
                ? duration / REPORT_PAGE_DURATION_MS
                : (duration / REPORT_PAGE_DURATION_MS) + 1;
        for (int i = 0; i < reportPages; i++) {
            // Passes the zero-based loop index as the page number.
            context.addPage(createPage(reportData, i));
        }
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType value) {
        return value == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup value) {
        // A null group is rejected before the set lookup.
        if (value == null) {
            return false;
        }
        return supportedLeadGroups.contains(value);
    }

    @Override
    public boolean supportsReportData(final ReportData value) {
        // Accepts any report data, because attach() reads only the total duration.
        return true;
    }

    /**
     * Creates and defines a new page for the report.
     * 
     * @param reportData
     *            The report input data.
     * @return The new page for the report.
     */
    private ReportPage createPage(ReportData reportData, int recordingPageNumber) {
        List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new RescueMeasurementHeader(reportData.getReportConfig()));
        fragments.add(new CPRBody(reportData.getReportConfig(), recordingPageNumber));
        /*
         * Skip visual components for showing the rhythm curves (grid, waves) because we only show general information
         * on the CPR measurement.
         */
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}
