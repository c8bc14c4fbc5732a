/*
 * Lays the filtered rhythm recording out as consecutive landscape pages at 12.5 mm/s, with each
 * page counted as MILLIS_PER_CURVE of signal. attach converts the filtered rhythm sample count
 * into milliseconds using the sample list's sampling frequency, derives the page count from that
 * duration, and creates pages numbered from 1. createPage hands the page number and the per-page
 * duration to RhythmLead, together with the lead signals in the configured order and the wave
 * scale.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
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
import ch.schiller.reporting.component.rhythm.RhythmLead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_EECG_RHYTHM_12p5MMS extends AbstractEecgReportFormat
{
    public static final String KEY = "EECG_RHYTHM_12p5MMS";
    
    private static final ConfigParamDesc<ERhythmAmplitude>
    RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);
    
    /**
     * Milliseconds of recording counted per page when computing the page count; the same value is
     * passed to each RhythmLead alongside the page number.
     */
    private static final long MILLIS_PER_CURVE = 20_000;
    
    public Report_EECG_RHYTHM_12p5MMS()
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
        return I18N.translate(Report_EECG_RHYTHM_12p5MMS.class, getKey(), locale);
    }
    
    public void attach(IReportContext context, ReportData reportData)
    {
        // The cast throws ClassCastException when the recording data is not an exercise ECG model.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        
        SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
        
        // The duration is derived from the filtered rhythm samples, so the page count follows that
        // list's length and its sampling frequency.
        long duration = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
        
        // Ceiling division: 95,000 ms gives 95,000 / 20,000 = 4 with a remainder of 15,000, so
        // there are 5 pages; exactly 80,000 ms gives 4 pages, and a zero duration gives no pages.
        long numberOfPages =
            duration % MILLIS_PER_CURVE == 0 ? duration / MILLIS_PER_CURVE : duration / MILLIS_PER_CURVE + 1;
        
        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++)
        {
            // Page numbers passed on are one-based.
            context.addPage(createPage(reportData, pageIdx + 1));
        }
    }
        
    private ReportPage createPage(ReportData reportData, int pageNumber)
    {
        ReportConfig config = reportData.getReportConfig();
        
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration().getSignals(config.getLeadOrder());
        
        List<AbstractReportComponent> fragments = new ArrayList<>();
        
        fragments.add(new DefaultHeader(config));
        fragments.add(new GridLayer(config, 270f, 175f));
        
        /* add rhythm lead */
        fragments.add(new RhythmLead(config, getRhythmWaveScale(config), signals, pageNumber, MILLIS_PER_CURVE));
        
        fragments.add(new WatermarkLayer(config, 270f, 175f));
        
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
    
    /**
     * The speed is fixed at 12.5 mm/s; the amplitude comes from the parameter, which defaults to
     * AMPL_5MMV.
     */
    private WaveScale getRhythmWaveScale(ReportConfig config)
    {
        return new WaveScale(EWaveSpeed.SPEED_12p5MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}
