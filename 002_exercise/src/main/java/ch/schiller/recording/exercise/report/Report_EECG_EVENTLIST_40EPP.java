/*
 * Produces a landscape table of the events selected in the report configuration, with at most 40
 * rows per page. attach filters the recording's event list through the configuration, cuts it into
 * consecutive slices of 40 events and hands each slice, together with the index of its first
 * event, to createPage. createPage stacks a header, patient information, two measurement headers,
 * an EventlistBody and a watermark. supportsReportData applies the same filter and reports false
 * when nothing is selected.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.recording.exercise.report.component.AdditionalMeasurementHeader;
import ch.schiller.recording.exercise.report.component.EventlistBody;
import ch.schiller.recording.exercise.report.component.GeneralMeasurementHeader;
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
 * Event list with maximum 40 entries per page
 */
public class Report_EECG_EVENTLIST_40EPP extends AbstractEecgReportFormat
{

    // Static constants =============================================================================================

    /** Report Format key */
    public static final String KEY = "EECG_EVENTLIST_40EPP";

    /** Number of Lines per page */
    private static final int NUMBER_OF_LINES = 40;

    // Class constructor ============================================================================================

    /**
     * Creates a new instance of this class.
     */
    public Report_EECG_EVENTLIST_40EPP()
    {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_EECG_EVENTLIST_40EPP.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData)
    {

        // The cast requires an exercise ECG model as recording data; any other type throws
        // ClassCastException.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

        List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Ceiling division that always yields at least one page. For example, 85 events give 85 /
        // 40 = 2 with remainder 5, so 3 pages; 80 events give exactly 2 pages; an empty list gives
        // 1 page with an empty slice.
        int numberOfPages = ((events.isEmpty() || (0 != (events.size() % NUMBER_OF_LINES))) ? events.size()
            / NUMBER_OF_LINES + 1 : events.size() / NUMBER_OF_LINES);

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++)
        {
            int lineIdx = pageIdx * NUMBER_OF_LINES;
            int numberOfEventsOnPage = NUMBER_OF_LINES;
            // Only the last page of a list with a remainder can run past the end, and its row
            // count becomes that remainder. For example, page 3 of 85 events has lineIdx 80 and 85
            // % 40 = 5 rows, giving subList(80, 85); an empty list yields subList(0, 0).
            if (numberOfEventsOnPage + lineIdx > events.size())
            {
                numberOfEventsOnPage = events.size() % NUMBER_OF_LINES;
            }
            // subList returns a view backed by the events list, not a copy, and lineIdx passes the
            // slice's starting position in the full list on to EventlistBody.
            reportContext.addPage(createPage(reportData, events.subList(lineIdx, lineIdx + numberOfEventsOnPage),
                lineIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Uses the same selection as attach, so this returns false exactly when no event is
        // selected.
        return !events.isEmpty();
    }

    private ReportPage createPage(ReportData reportData, List<Event> eventsPerPage, int lineIdx)
    {

        List<AbstractReportComponent> fragmentList = new ArrayList<AbstractReportComponent>();

        fragmentList.add(new DefaultHeader(reportData.getReportConfig()));
        fragmentList.add(new PatientRecordingInformation(reportData.getReportConfig(), false));
        fragmentList.add(new GeneralMeasurementHeader(reportData.getReportConfig(), true));
        // The abort reason is shown only when the configuration enables it; 157 and 150 are passed
        // as fixed layout values.
        fragmentList.add(new AdditionalMeasurementHeader(reportData.getReportConfig(), reportData.getReportConfig()
            .isShowAbortReason(), 157, 150));
        fragmentList.add(new EventlistBody(reportData.getReportConfig(), eventsPerPage, lineIdx));
        fragmentList.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(EOrientation.LANDSCAPE, fragmentList);
    }
}
