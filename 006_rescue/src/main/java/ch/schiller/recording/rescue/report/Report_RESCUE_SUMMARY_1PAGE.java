/*
 * Produces the landscape rescue summary, listing the events selected by the report config in
 * chunks of 40 per page. attach splits the selected list into consecutive sublists and passes
 * each, with the index of its first event, to createPage. createPage stacks header, patient and
 * interpretation blocks, the summary body and a watermark. The format accepts any report data, and
 * needsCoverPage requests a cover page when doesInterpretationFit reports that the interpretation
 * does not fit.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.SummaryBody;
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

public class Report_RESCUE_SUMMARY_1PAGE extends AbstractRescueReportFormat
{
    public static final String KEY = "RESCUE_SUMMARY_1PAGE";
    /**
     * Events per summary page; attach uses it both for the page count and for each sublist's
     * length.
     */
    private static final int NUMBER_OF_LINES = 40;

    public Report_RESCUE_SUMMARY_1PAGE()
    {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_RESCUE_SUMMARY_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData)
    {
        IRescueReportModel recordingData = (IRescueReportModel)reportData.getRecordingData();
        List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // At least one page is always produced: an empty list gives 1 page, 85 events give 85 / 40
        // + 1 = 3, and 80 events give exactly 2.
        int numberOfPages = events.isEmpty() || events.size() % NUMBER_OF_LINES != 0 ?
                events.size() / NUMBER_OF_LINES + 1 :
                events.size() / NUMBER_OF_LINES;
        for (int i = 0; i < numberOfPages; i++)
        {
            int s = i * NUMBER_OF_LINES;
            // Only a page that would run past the end is shortened to the remainder: with 85
            // events page 2 starts at 80 and takes 85 % 40 = 5. An empty list gives subList(0, 0),
            // so the single page has no event rows.
            int l = s + NUMBER_OF_LINES > events.size() ? events.size()%NUMBER_OF_LINES : NUMBER_OF_LINES;
            // s is passed as the position of the page's first event in the full list, not as a
            // page index.
            context.addPage(createPage(reportData, events.subList(s, s + l), s));
        }
    }

    @Override
    public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData)
    {
        return !doesInterpretationFit(gfxContext, reportData, 7, 100);
    }

    @Override
    public boolean supportsRecordingType(ERecordingType recordingType)
    {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup)
    {
        if(leadGroup == null)
        {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        // Always offered, even with no events, since attach still emits one page then.
        return true;
    }

    private ReportPage createPage(ReportData reportData, List<Event> selectedEvents,int pageNo)
    {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new PatientRecordingInformation(reportData.getReportConfig()));
        fragments.add(new InterpretationHeader(reportData.getReportConfig()));
        fragments.add(new SummaryBody(reportData.getReportConfig(), selectedEvents,pageNo));
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}
