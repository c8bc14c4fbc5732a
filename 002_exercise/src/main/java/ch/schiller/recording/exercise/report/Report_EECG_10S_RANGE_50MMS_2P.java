/*
 * Renders the strip for the recording's manual event over two landscape pages at 50 mm/s, with the
 * amplitude chosen through the registered rhythm amplitude parameter. attach takes the manual
 * event's timestamp and builds both pages through createPage. The two pages differ only in the
 * millisecond offset handed to the event body. Each page stacks header, grid, event body and
 * watermark components.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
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
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Actual implementation of the report format 10 secs range rhythm 2P
 * 
 *
 */
public class Report_EECG_10S_RANGE_50MMS_2P extends AbstractEecgReportFormat {
	
	/**
	 * Used as report key, as prefix of the parameter key and as translation key for the display
	 * name; the amplitude parameter key becomes "EECG_10S_RANGE_50MMS_2P.Rhythm.Amplitude".
	 */
	public final static String KEY = "EECG_10S_RANGE_50MMS_2P";
	
	/* Parameter for selecting the amplitude of the full-page 10 secs rhythm-strip */
	private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
	
	public Report_EECG_10S_RANGE_50MMS_2P(){
		super(KEY);
				
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
		
		registerParameter(RHYTHM_AMPLITUDE);
	}


	@Override
	public String getDisplayName(Locale locale){
		return I18N.translate(Report_EECG_10S_RANGE_50MMS_2P.class, getKey(), locale);
	}

	/**
	 * The recording data must implement IEventListReportModel, as IExerciseEcgReportModel does, or
	 * the cast throws ClassCastException.
	 */
	@Override
	public void attach(final IReportContext context, final ReportData reportData) {
		//retrieve time of manual event, the rhythm-strip is split over two pages
		final IEventList eventlist = ((IEventListReportModel)reportData.getRecordingData()).getEventList();
		final int starttime = eventlist.getSingleEvent(EEventType.MANUAL).getTimestamp();
		// Both pages use the same start time and the second is shifted by 5000 ms, so for a manual
		// event at 60000 ms the pages use offsets 0 and 5000 from it.
		context.addPage(createPage(reportData,starttime,0));
		context.addPage(createPage(reportData,starttime,5000));
	}
	
	/**
	 * Rebuilds config, signals and components on each call, so the two pages share no component
	 * instances.
	 */
	private ReportPage createPage(final ReportData reportData, final int starttime, final int offsetInMs){
		final ReportConfig config = reportData.getReportConfig();
		final List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration().getSignals(config.getLeadOrder());
		
		final List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
		fragments.add(new DefaultHeader(config));
		fragments.add(new GridLayer(config,270f,175f));
		
		fragments.add(new EventBody(config, getRhythmWaveScale(config),signals, starttime,offsetInMs));
		
		fragments.add(new WatermarkLayer(config, 270f,175f));
		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private WaveScale getRhythmWaveScale(ReportConfig config){
		// Twice the speed of the one-page format; the amplitude still comes from the
		// configuration.
		return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(RHYTHM_AMPLITUDE));
	}


}
