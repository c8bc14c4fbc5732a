/*
 * Prints the two rhythm signals chosen in the report configuration for each selected event, four
 * events per landscape page at 25 mm/s. attach counts the pages from the selected events. For each
 * zero-based page index, createPage adds a header, then addGrid and addEvent fill up to four
 * stacked bands 40 high, starting at y=135 and stepping down by 45, and finally a watermark.
 * addGrid and addEvent walk the same event indices with the same y stepping, so each EventBody
 * lands on its own grid band; changing one loop without the other breaks that alignment.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IAmplitudeScale;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm.EventBody;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Event report showing the two selected rhythm signals for each event, 4 events per page
 */
public class Report_EECG_EVENTS_2x10S_25MMS_4EPP extends AbstractEecgReportFormat
{

    // Static constants =============================================================================================

    /** Report Format key */
    public static final String KEY = "EECG_EVENTS_2x10S_25MMS_4EPP";

    /** Configuration Parameter definition for Rhythm amplitude */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
        ERhythmAmplitude.AMPL_10MMV);

    /** Number of Events per page */
    private static final int NUMBER_OF_EVENTS = 4;

    // Class constructor ============================================================================================

    /**
     * Creates a new instance of this class.
     */
    public Report_EECG_EVENTS_2x10S_25MMS_4EPP()
    {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        // Registering the descriptor, which was created with AMPL_10MMV, lets getRhythmWaveScale
        // read the configured amplitude for every event body.
        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_EECG_EVENTS_2x10S_25MMS_4EPP.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData)
    {

        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // The same configuration filter used in supportsReportData decides which events are
        // printed.
        List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Ceiling division with no forced page. For example, 10 events give 10 / 4 = 2 with
        // remainder 2, so 3 pages; no events give 0 pages.
        int numberOfPages = (events.size() % NUMBER_OF_EVENTS == 0 ? events.size() / NUMBER_OF_EVENTS : events.size()
            / NUMBER_OF_EVENTS + 1);

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++)
        {
            // The whole event list and the zero-based page index are passed, and each helper picks
            // out its own events from them.
            reportContext.addPage(createPage(reportData, events, pageIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Returns false when the filter leaves no events, which is the case where attach would add
        // no page.
        return !events.isEmpty();
    }

    private ReportPage createPage(ReportData reportData, List<Event> events, int pageNumber)
    {

        List<AbstractReportComponent> fragmentList = new ArrayList<AbstractReportComponent>();

        fragmentList.add(new DefaultHeader(reportData.getReportConfig()));

        // The grid bands are added before the event bodies and both use identical positions.
        addGrid(fragmentList, reportData, events, pageNumber);
        addEvent(fragmentList, reportData, events, pageNumber);

        fragmentList.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));

        return new ReportPage(EOrientation.LANDSCAPE, fragmentList);
    }

    private void addGrid(List<AbstractReportComponent> fragmentList, ReportData reportData, List<Event> events,
        int pageNumber)
    {
        // With four events the bands sit at y = 135, 90, 45 and 0, each 40 high with a gap of 5,
        // matching the positions in addEvent.
        float floatY = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++)
        {
            // eventIdx is the 1-based position in the whole list. For example, on page index 1,
            // slot 2 gives 1 * 4 + 2 + 1 = 7, which maps to events.get(6).
            int eventIdx = (pageNumber * NUMBER_OF_EVENTS + i + 1);
            if (eventIdx - 1 < events.size())
            {
                // there is an event at this index, add the GridComponente
                GridLayer gridComponent = new GridLayer(reportData.getReportConfig(), 0, floatY, 270, 40);
                fragmentList.add(gridComponent);
                floatY -= 45;
            }
            else
            {
                // Stopping at the first missing event leaves the remaining slots of a partial last
                // page without a grid.
                break;
            }
        }

    }

    private void addEvent(List<AbstractReportComponent> fragmentList, ReportData reportData, List<Event> events,
        int pageNumber)
    {
        int eventIdx;

        // The same two selected rhythm signals from the configuration are drawn for every event on
        // every page.
        List<ISignal> rhythmData = Arrays.asList(new ISignal[] { reportData.getReportConfig().getSelectedRhythm1(),
            reportData.getReportConfig().getSelectedRhythm2() });

        float floatY = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++)
        {
            // Uses the same 1-based indexing as addGrid, so slot i here matches grid band i.
            eventIdx = (pageNumber * NUMBER_OF_EVENTS + i + 1);
            if (eventIdx - 1 < events.size())
            {
                // there is an event at this index, add the EventComponent
                boolean showEvaluationText = (eventIdx == events.size());

                // showEvaluationText is true only for the last selected event overall; with 10
                // events, only event 10, in the second slot of the third page, carries it. The
                // wave scale is rebuilt from the configuration for each event.
                EventBody curEventBody = new EventBody(reportData.getReportConfig(), 0f, floatY, 270f, 40f,
                    getRhythmWaveScale(reportData.getReportConfig()), rhythmData, events.get(eventIdx - 1), eventIdx,
                    showEvaluationText);
                fragmentList.add(curEventBody);
                floatY -= 45;
            }
            else
            {
                // no event curves any more
                break;
            }
        }
    }

    private WaveScale getRhythmWaveScale(ReportConfig reportConfig)
    {
        // Pairs the fixed 25 mm/s speed with the configured amplitude; the cast relies on the
        // stored parameter value being an IAmplitudeScale.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) reportConfig.getParamValue(RHYTHM_AMPLITUDE));
    }
}
