/*
 * Prints each manual event in the recording at 50 mm/s across two consecutive landscape pages,
 * with all leads in one column. attach reads the manual events from the recording's event list,
 * not from the config selection, and calls createPage twice per event, once with time offset 0 and
 * once with 5000. Each page stacks a header, a full-page grid, an EventBody shifted by that
 * offset, and a watermark. supportsReportData returns false when there are no manual events.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.event.EEventType;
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
import java.util.List;
import java.util.Locale;

/**
 * Report format for rhythm ecg report of manual events using 9-leads, 12-leads, 15-leads or
 * 16-leads. All leads are printed in one column per event with a speed of 50mm/s. Each event is
 * printed on 2 pages.
 */
public class Report_RECG_MANUAL_EVENTS_10S_50MMS_2PPE extends AbstractRhythmReportFormat {
	public static final String KEY = "RECG_MANUAL_EVENTS_10S_50MMS_2PPE";
	/**
	 * Amplitude parameter bound to this format's key with a default of AMPL_10MMV; it is read when
	 * the wave scale is built.
	 */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(
			KEY, ERhythmAmplitude.AMPL_10MMV);

	/**
	 * Event type that both attach and supportsReportData filter on.
	 */
	private static final EEventType SELECTED_EVENT = EEventType.MANUAL;

	public Report_RECG_MANUAL_EVENTS_10S_50MMS_2PPE() {
		super(KEY);
		// The accepted lead groups go into the inherited supportedLeadGroups set.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RECG_MANUAL_EVENTS_10S_50MMS_2PPE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
		// Taken straight from the recording, so the report config's event selection does not
		// apply.
		List<Event> events = recordingData.getEventList().getEvents(SELECTED_EVENT);

		for (int eventIdx = 0; eventIdx < events.size(); eventIdx++) {
			Event event = events.get(eventIdx);
			// Both pages of an event carry the same event number and differ only in the timeOffset
			// passed to EventBody: 0 for the first page, 5000 for the second.
			context.addPage(createPage(reportData, event, eventIdx + 1, 0));
			context.addPage(createPage(reportData, event, eventIdx + 1, 5000));
		}
	}

	@Override
	public boolean supportsReportData(ReportData reportData) {
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
		List<Event> events = recordingData.getEventList().getEvents(SELECTED_EVENT);
		return !events.isEmpty();
	}

	private ReportPage createPage(ReportData reportData, Event selectedEvent, int eventNumber,
			int timeOffset) {
		ReportConfig config = reportData.getReportConfig();
		// A one-column layout, so column 0 holds every lead in the configured lead order.
		LeadSetLayout layout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData()
				.getLeadConfiguration(), config.getLeadOrder(), 1);
		List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
		fragments.add(new DefaultHeader(config));
		fragments.add(new GridLayer(config, 270.0f, 175.0f));
		// This EventBody constructor also takes the time offset, so each page shows its own part
		// of the event.
		fragments.add(new EventBody(config, getRhythmScale(config), layout.getSignalsForColumn(0),
				selectedEvent, eventNumber, timeOffset));
		fragments.add(new WatermarkLayer(config, 270.0f, 175.0f));

		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	/**
	 * Helper method to access config for rhythm wave scale.
	 * @param config - report config.
	 * @return rhythm wave scale.
	 */
	private WaveScale getRhythmScale(ReportConfig config) {
		// 50 mm/s, twice the speed of the 25 mm/s formats, with the configured amplitude.
		return new WaveScale(EWaveSpeed.SPEED_50MMS, (IAmplitudeScale) config
				.getParamValue(RHYTHM_AMPLITUDE));
	}
}
