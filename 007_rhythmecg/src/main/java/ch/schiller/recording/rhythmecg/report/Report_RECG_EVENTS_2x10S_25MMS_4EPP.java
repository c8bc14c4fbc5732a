/*
 * Lays out a landscape rhythm report in which the events picked in the report config are printed
 * four to a page, each as a strip of the two rhythm signals chosen in the config. attach fetches
 * the selected events, rounds the page count up and builds each page through createPage.
 * createPage stacks a header, one grid per event, one event body per event and a watermark.
 * addGrid and addEvent walk the same slots with the same offsets and sizes, so each grid lies
 * under its event body. supportsReportData uses the same selection call, so it reports false when
 * nothing is selected.
 */
package ch.schiller.recording.rhythmecg.report;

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
 * Report format for rhythm ecg report of selected events using 9-leads, 12-leads, 15-leads or
 * 16-leads. Two ecg lines are printed per event with a speed of 25mm/s. 4 events per page.
 */
public class Report_RECG_EVENTS_2x10S_25MMS_4EPP extends AbstractRhythmReportFormat {
	public static final String KEY = "RECG_EVENTS_2x10S_25MMS_4EPP";
	/**
	 * Amplitude parameter registered under this format's key with a default of AMPL_10MMV;
	 * getRhythmScale reads its current value back from the config.
	 */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(
			KEY, ERhythmAmplitude.AMPL_10MMV);
	/**
	 * Event slots per page; it drives the page count, the first event on each page and the loop
	 * bound in addGrid and addEvent.
	 */
	private static final int NUMBER_OF_EVENTS = 4;

	public Report_RECG_EVENTS_2x10S_25MMS_4EPP() {
		super(KEY);
		// The lead groups this format accepts are kept in the inherited supportedLeadGroups set.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RECG_EVENTS_2x10S_25MMS_4EPP.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
		List<Event> events = reportData.getReportConfig().getSelectedEvents(
				recordingData.getEventList());

		// Ceiling division: 9 events give 9 % 4 = 1, so 9 / 4 + 1 = 3 pages; 8 events give exactly
		// 2; 0 events give 0 pages.
		int numberOfPages = (events.size() % NUMBER_OF_EVENTS == 0) ? (events.size() / NUMBER_OF_EVENTS)
				: (events.size() / NUMBER_OF_EVENTS + 1);

		for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
			// Pages are added in order; pageIdx tells createPage which block of four events
			// belongs on that page.
			context.addPage(createPage(reportData, events, pageIdx));
		}
	}

	@Override
	public boolean supportsReportData(ReportData reportData) {
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
		List<Event> events = reportData.getReportConfig().getSelectedEvents(
				recordingData.getEventList());
		return !events.isEmpty();
	}

	private ReportPage createPage(ReportData reportData, List<Event> selectedEvents, int pageIdx) {
		// Create page
		List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
		fragments.add(new DefaultHeader(reportData.getReportConfig()));
		// The grid goes in before the event bodies and the watermark goes in last; this list order
		// is what ReportPage receives.
		addGrid(fragments, reportData, selectedEvents, pageIdx);
		addEvent(fragments, reportData, selectedEvents, pageIdx);
		fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270.0f, 175.0f));
		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData,
			List<Event> selectedEvents, int pageIdx) {
		// The first slot starts at y 135 and each following slot is 45 lower (40 high plus a 5
		// gap), giving 135, 90, 45 and 0.
		float yOffset = 135f;
		for (int eventIdx = 0; eventIdx < NUMBER_OF_EVENTS; eventIdx++) {
			// One-based event number across the whole report, e.g. pageIdx 1 and eventIdx 2 give 1
			// * 4 + 2 + 1 = 7, which is list index 6.
			int eventNumber = pageIdx * NUMBER_OF_EVENTS + eventIdx + 1;
			// Stops early on a partly filled last page: with 9 events, page 2 slot 1 gives number
			// 10, and index 9 is not below 9, so only one slot is drawn.
			if (eventNumber - 1 >= selectedEvents.size()) {
				break;
			}

			fragments.add(new GridLayer(reportData.getReportConfig(), 0f, yOffset, 270, 40));
			yOffset -= 45;
		}
	}

	private void addEvent(List<AbstractReportComponent> fragments, ReportData reportData,
			List<Event> selectedEvents, int pageIdx) {
		// Both rhythm signals come from the config, and every event body on the page shares this
		// list.
		List<ISignal> signals = Arrays.asList(reportData.getReportConfig().getSelectedRhythm1(),
				reportData.getReportConfig().getSelectedRhythm2());

		float yOffset = 135f;
		for (int eventIdx = 0; eventIdx < NUMBER_OF_EVENTS; eventIdx++) {
			int eventNumber = pageIdx * NUMBER_OF_EVENTS + eventIdx + 1;
			if (eventNumber - 1 >= selectedEvents.size()) {
				break;
			}

			// The final flag is true only for the last event of the whole selection, e.g. event 9
			// of 9.
			fragments.add(new EventBody(reportData.getReportConfig(), 0f, yOffset, 270, 40,
					getRhythmScale(reportData.getReportConfig()), signals, selectedEvents
							.get(eventNumber - 1), eventNumber, eventNumber == selectedEvents
							.size()));
			yOffset -= 45;
		}
	}

	/**
	 * Helper method to access config for rhythm wave scale.
	 * @param config - report config.
	 * @return rhythm wave scale.
	 */
	private WaveScale getRhythmScale(ReportConfig config) {
		// The speed is fixed at 25 mm/s, and only the amplitude comes from the config parameter.
		return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) config
				.getParamValue(RHYTHM_AMPLITUDE));
	}
}
