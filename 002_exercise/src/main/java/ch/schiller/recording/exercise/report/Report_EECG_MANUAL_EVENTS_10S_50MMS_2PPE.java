/*
 * Produces two landscape pages for each manual event in the recording's event list. Both pages
 * show the same event at 50 mm/s, with EventBody offsets of 0 and 5000. attach walks the MANUAL
 * events in list order and adds each event's pair back to back, so three events yield six pages:
 * event 1 with offset 0, event 1 with offset 5000, event 2 with offset 0, and so on. Events are
 * read by type directly from the recording, not through the report config's selection.
 * supportsReportData uses the same lookup and returns false exactly when no pages would be added.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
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
import ch.schiller.reporting.component.rhythm.EventBody;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_EECG_MANUAL_EVENTS_10S_50MMS_2PPE extends AbstractEecgReportFormat
{
    public static final String KEY = "EECG_MANUAL_EVENTS_10S_50MMS_2PPE";
    
    private static final ConfigParamDesc<ERhythmAmplitude> 
    RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    
    /**
     * Event type that both attach and supportsReportData filter on.
     */
    private static final EEventType SELECTED_EVENT = EEventType.MANUAL;
    
    public Report_EECG_MANUAL_EVENTS_10S_50MMS_2PPE()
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
        return I18N.translate(Report_EECG_MANUAL_EVENTS_10S_50MMS_2PPE.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);
        
        for (int pageIdx = 0; pageIdx < selectedEvents.size(); pageIdx++)
        {
            Event selectedEvent = selectedEvents.get(pageIdx);
            // Both pages of a pair carry the same one-based event number; only the offset passed
            // to EventBody differs.
            context.addPage(createPage(reportData, selectedEvent, pageIdx+1, 0));
            context.addPage(createPage(reportData, selectedEvent, pageIdx+1, 5000));
        }
    }
    
    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);

        return !selectedEvents.isEmpty();
    }

    /**
     * offset is passed to EventBody unchanged; this method does not read or change it.
     */
    private ReportPage createPage(ReportData reportData, Event selectedEvent, int eventNumber, int offset)
    {
        ReportConfig config = reportData.getReportConfig();
        // Signals come from the lead configuration in the config's lead order, so they are the
        // same for both pages of a pair.
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration().getSignals(config.getLeadOrder());

        List<AbstractReportComponent> fragments = new ArrayList<>();
        
        fragments.add(new DefaultHeader(config));
        fragments.add(new GridLayer(config, 270f, 175f));
        
        fragments.add(new EventBody(config, getRhythmWaveScale(config), signals, selectedEvent, eventNumber, offset));
        
        fragments.add(new WatermarkLayer(config, 270f, 175f));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
    
    /**
     * The speed here is 50 mm/s, unlike the 25 mm/s single-page manual event format; the amplitude
     * still comes from the config parameter.
     */
    private WaveScale getRhythmWaveScale(ReportConfig config)
    {
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
