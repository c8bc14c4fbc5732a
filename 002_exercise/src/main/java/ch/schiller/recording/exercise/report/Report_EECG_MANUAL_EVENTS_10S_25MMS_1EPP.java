/*
 * Produces one landscape page for each manual event in the recording's event list. Each page holds
 * a header, a full-page grid, the event trace at 25 mm/s with a configured amplitude, and a
 * watermark. attach and supportsReportData both read events by the MANUAL type directly from the
 * recording's event list, not through the report config's event selection, so supportsReportData
 * returns false exactly when attach would add no pages. The trace shows the signals of the
 * recording's lead configuration in the config's lead order.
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

public class Report_EECG_MANUAL_EVENTS_10S_25MMS_1EPP extends AbstractEecgReportFormat
{
    public static final String KEY = "EECG_MANUAL_EVENTS_10S_25MMS_1EPP";
    
    private static final ConfigParamDesc<ERhythmAmplitude> 
    RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    
    /**
     * Event type whose events become pages; both attach and supportsReportData filter on it.
     */
    private static final EEventType SELECTED_EVENT = EEventType.MANUAL;
    
    public Report_EECG_MANUAL_EVENTS_10S_25MMS_1EPP()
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
        return I18N.translate(Report_EECG_MANUAL_EVENTS_10S_25MMS_1EPP.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData)
    {
        // The cast throws ClassCastException if the recording data is not an exercise ECG model.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);
        
        // The page index and the event index are the same; the event number passed on is
        // one-based, so the third manual event is labelled 3.
        for (int pageIdx = 0; pageIdx < selectedEvents.size(); pageIdx++)
        {
            Event selectedEvent = selectedEvents.get(pageIdx);
            context.addPage(createPage(reportData, selectedEvent, pageIdx+1));
        }
    }
    
    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<Event> selectedEvents = recordingData.getEventList().getEvents(SELECTED_EVENT);

        return !selectedEvents.isEmpty();
    }

    private ReportPage createPage(ReportData reportData, Event selectedEvent, int eventNumber)
    {
        ReportConfig config = reportData.getReportConfig();
        // Signals are resolved for each page from the lead configuration in the configured lead
        // order, so every page shows the same set of leads.
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration().getSignals(config.getLeadOrder());

        List<AbstractReportComponent> fragments = new ArrayList<>();
        
        fragments.add(new DefaultHeader(config));
        fragments.add(new GridLayer(config, 270f, 175f));
        
        fragments.add(new EventBody(config, getRhythmWaveScale(config), signals, selectedEvent, eventNumber));
        
        fragments.add(new WatermarkLayer(config, 270f, 175f));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
    
    /**
     * The speed is fixed at 25 mm/s; the amplitude comes from the registered parameter, which
     * defaults to AMPL_10MMV.
     */
    private WaveScale getRhythmWaveScale(ReportConfig config)
    {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
