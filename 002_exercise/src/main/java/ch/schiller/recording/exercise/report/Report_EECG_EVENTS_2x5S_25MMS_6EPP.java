/*
 * Splits the events chosen in the report config into landscape pages that hold up to six strips
 * each, every strip drawn at 25 mm/s from the two rhythm signals selected in the config. attach
 * computes the page count and calls createPage once per page index. createPage adds a header, then
 * addGrid and addEvent, and finally a watermark. addGrid and addEvent walk the same six slots with
 * the same index arithmetic and y offsets, so each grid matches its event strip.
 * supportsReportData uses the same event selection as attach, so it returns false exactly when
 * attach would add no pages.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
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
import ch.schiller.reporting.component.rhythm.Event2ColBody;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Report_EECG_EVENTS_2x5S_25MMS_6EPP extends AbstractEecgReportFormat
{
    public static final String KEY = "EECG_EVENTS_2x5S_25MMS_6EPP";
    
    /**
     * Amplitude parameter keyed by KEY, with AMPL_10MMV as its default; the constructor registers
     * it and getRhythmWaveScale reads its configured value back through the same descriptor.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> 
    RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    
    /**
     * Maximum number of event strips per page; it drives both the page count and the slot loops in
     * addGrid and addEvent.
     */
    private static final int NUMBER_OF_EVENTS = 6;
    
    public Report_EECG_EVENTS_2x5S_25MMS_6EPP()
    {
        super(KEY);
        
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        
        registerParameter(RHYTHM_AMPLITUDE);
    }
    
    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_EECG_EVENTS_2x5S_25MMS_6EPP.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData)
    {
        // The cast throws ClassCastException if the recording data is not an exercise ECG model.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
   
        // Ceiling division: for 13 selected events, 13 % 6 = 1, so there are 13 / 6 + 1 = 3 pages;
        // 12 events give exactly 2 pages, and an empty selection gives 0 pages, so nothing is
        // added.
        int numberOfPages = selectedEvents.size() % NUMBER_OF_EVENTS == 0
                                  ? selectedEvents.size() / NUMBER_OF_EVENTS
                                  : selectedEvents.size() / NUMBER_OF_EVENTS + 1;
        
        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++)
        {
            context.addPage(createPage(reportData, selectedEvents, pageIdx));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());

        return !selectedEvents.isEmpty();
    }  
    
    private ReportPage createPage(ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        
        addGrid(fragments, reportData, selectedEvents, pageIdx);
        addEvent(fragments, reportData, selectedEvents, pageIdx);
        
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270f, 175f));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        // Slots start at y 150 and step down by 30, giving 150, 120, 90, 60, 30 and 0 for six
        // slots; addEvent uses the same sequence, so a grid and its event strip share their
        // position and size values.
        float yOffset = 150f;
        for (int eventIdx = 0; eventIdx < NUMBER_OF_EVENTS; eventIdx++)
        {
            // One-based number of the event in this slot across all pages; on page index 2, slot 0
            // holds event 2 * 6 + 0 + 1 = 13.
            int eventNumber = pageIdx * NUMBER_OF_EVENTS + eventIdx + 1;
            // Stops once the slot runs past the selection, so the last page gets only as many
            // strips as events remain; with 13 events, page index 2 has one strip.
            if (eventNumber-1 >= selectedEvents.size())
            {
                break;
            }
            
            fragments.add(new GridLayer(reportData.getReportConfig(), 0f, yOffset, 270f, 25f));
            
            yOffset -= 30f;
        }
    }
    
    private void addEvent(List<AbstractReportComponent> fragments,  ReportData reportData, List<Event> selectedEvents, int pageIdx)
    {
        // Every event's strip uses the same two signals, rhythm 1 followed by rhythm 2, taken from
        // the config.
        List<ISignal> signals = Arrays.asList(reportData.getReportConfig().getSelectedRhythm1(), reportData.getReportConfig().getSelectedRhythm2());
        
        float yOffset = 150f;
        for (int eventIdx = 0; eventIdx < NUMBER_OF_EVENTS; eventIdx++)
        {
            int eventNumber = pageIdx * NUMBER_OF_EVENTS + eventIdx + 1;
            if (eventNumber-1 >= selectedEvents.size())
            {
                break;
            }
            // eventNumber - 1 turns the number back into a zero-based list index; the last
            // argument is true only for the final event of the whole selection, not for the last
            // strip on each page.
            fragments.add(new Event2ColBody(reportData.getReportConfig(), 
                                            0f,
                                            yOffset,
                                            270f,
                                            25f,
                                            getRhythmWaveScale(reportData.getReportConfig()),
                                            signals,      
                                            selectedEvents.get(eventNumber-1),
                                            eventNumber, 
                                            eventNumber == selectedEvents.size()));
            
            yOffset -= 30f;
        }
    }
    
    private WaveScale getRhythmWaveScale(ReportConfig config)
    {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }

}
