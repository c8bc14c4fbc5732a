/*
 * Builds a landscape report of a rescue recording's manual events, with up to four strips per
 * page. attach takes the MANUAL events from the recording's event list and calls createPage once
 * per page. createPage stacks a header, addGrid's interval and grid layers, addEvent's waveform
 * bodies and a watermark. addGrid and addEvent walk the same event indices and y-offsets, so all
 * layers of one event land in the same slot. supportsReportData offers the format only when defi
 * sample data is present and at least one manual event exists.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.ColoredIntervalsLayer;
import ch.schiller.recording.rescue.report.component.EventBodyDefi;
import ch.schiller.reporting.EImpedanceAmplitude;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP extends AbstractRescueReportFormat
{
    public static final String KEY = "RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP";

    /**
     * Only events of this type are printed; attach and supportsReportData filter with the same
     * type, so a format that is offered also yields pages.
     */
    private static final EEventType SELECTED_EVENT = EEventType.MANUAL;
    /**
     * Slots per page; it drives the page count, both slot loops and which strip gets a footer.
     */
    private static final int NUMBER_OF_EVENTS = 4;
    public Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP()
    {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData)
    {
        IRescueReportModel recordingData = (IRescueReportModel)reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);
        // Ceiling division: 9 events give 9 / 4 = 2 remainder 1, so 3 pages, while 8 events give
        // exactly 2. No events give 0 pages, a case supportsReportData excludes beforehand.
        int numberOfPages = selectedEvents.size() % NUMBER_OF_EVENTS == 0 ? selectedEvents.size() / NUMBER_OF_EVENTS : selectedEvents.size() / NUMBER_OF_EVENTS + 1;
        for (int i = 0; i < numberOfPages; i++)
        {
            context.addPage(createPage(reportData, selectedEvents, i));
        }
    }


    @Override
    public boolean supportsRecordingType(ERecordingType recordingType)
    {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup)
    {
        // Null is rejected before the set lookup.
        if(leadGroup == null)
        {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        // The cast throws ClassCastException when the recording data is not a rescue report model.
        IRescueReportModel recordingData = (IRescueReportModel)reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);
        return recordingData.getDefiSampleData().isPresent() && !selectedEvents.isEmpty();
    }

    private ReportPage createPage(ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        addGrid(fragments, reportData, selectedEvents, pageIdx);
        addEvent(fragments, reportData, selectedEvents, pageIdx);
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }


    private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        // Slots start at y 135 and step down by 45 (a 40-high strip plus a gap of 5), giving 135,
        // 90, 45 and 0 on a full page; addEvent must use the same values.
        float yOffset = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++)
        {
            // eventNumber is 1-based across the whole report: page 2, slot 0 gives 2 * 4 + 0 + 1 =
            // 9, which is list index 8.
            int eventNumber = pageIdx * NUMBER_OF_EVENTS + i + 1;
            // On the last page the loop stops at the first slot past the end of the list, so with
            // 9 events page 2 holds only event 9.
            if (eventNumber - 1 >= selectedEvents.size())
            {
                break;
            }
            fragments.add(
                    new ColoredIntervalsLayer(reportData.getReportConfig(), 0, yOffset, 270, 40,
                            selectedEvents.get(eventNumber - 1),10 * 1000));
            fragments.add(new GridLayer(reportData.getReportConfig(), 0, yOffset, 270, 40));
            yOffset -= 45;
        }
    }

    private void addEvent(List<AbstractReportComponent> fragments, ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        // Must match the offsets in addGrid, otherwise waveforms and their grids end up in
        // different slots.
        float yOffset = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++)
        {
            int eventNumber = pageIdx * NUMBER_OF_EVENTS + i + 1;
            if (eventNumber - 1 >= selectedEvents.size())
            {
                break;
            }
            // The event number shown and the footer flag are computed per strip; the same event
            // object is handed to ColoredIntervalsLayer in addGrid.
            fragments.add(
                    new EventBodyDefi(reportData.getReportConfig(), 0, yOffset, 270, 40,
                            new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV),
                            new WaveScale(EWaveSpeed.SPEED_25MMS, EImpedanceAmplitude.AMPL_12MMOHM),
                            selectedEvents.get(eventNumber - 1), eventNumber, isFooterNeeded(selectedEvents, eventNumber)

                    ));
            yOffset -= 45;
        }
    }

    /**
     * A footer goes on the strip that closes a page: every fourth event, or the last event when
     * the final page is only partly filled. With 9 events, events 4, 8 and 9 get one.
     */
    private boolean isFooterNeeded(List<Event> selectedEvents, int eventNumber)
    {
        return (eventNumber % NUMBER_OF_EVENTS == 0 || selectedEvents.size() == eventNumber);
    }

}
