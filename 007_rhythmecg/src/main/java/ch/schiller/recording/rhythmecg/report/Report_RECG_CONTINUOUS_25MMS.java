/*
 * Splits a filtered rhythm recording into landscape pages of 12 curves, each 10 seconds long,
 * drawn at 25 mm/s. The constructor declares the lead groups the format accepts and registers an
 * amplitude parameter that defaults to AMPL_10MMV. attach works out the recording length from the
 * sample count and sampling frequency, derives the page count, and calls createPage once per page
 * with a 1-based page number. Each page holds a header, a grid, the Continuous1Lead curves and a
 * watermark, and getRhythmScale reads the amplitude setting from the report config for each page.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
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
import ch.schiller.reporting.component.rhythm.Continuous1Lead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RECG_CONTINUOUS_25MMS extends AbstractRhythmReportFormat {

	public static final String KEY = "RECG_CONTINUOUS_25MMS";
	private static final int NUMBER_OF_CURVES = 12;
	/**
	 * With NUMBER_OF_CURVES this sets the page capacity: 12 × 10 000 ms = 120 000 ms of recording
	 * per page.
	 */
	private static final long MILLIS_PER_CURVE = 10000l;
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createContinuousAmplParamDesc(KEY,
			ERhythmAmplitude.AMPL_10MMV);

	public Report_RECG_CONTINUOUS_25MMS() {
		super(KEY);

		// define the formats generation conditions and parameters
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RECG_CONTINUOUS_25MMS.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		// The cast throws ClassCastException if the recording data is not an
		// IRhythmEcgReportModel.
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();

		// get real recording time
		SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
		long rhythmMillis = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());

		long millisPerPage = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
		// Rounds up to whole pages. For example, 125 000 ms gives 125 000 / 120 000 = 1 with 5 000
		// left over, so 2 pages. A recording of 0 ms gives 0 pages, and nothing is added.
		long pages = rhythmMillis % millisPerPage == 0 ? rhythmMillis / millisPerPage : (rhythmMillis / millisPerPage) + 1;

		for (int i = 0; i < pages; i++) {
			context.addPage(createPage(reportData, i + 1));
		}
	}

	private ReportPage createPage(ReportData reportData, int pageNumber) {
		List<AbstractReportComponent> components = new ArrayList<AbstractReportComponent>();
		ReportConfig reportConfig = reportData.getReportConfig();
		components.add(new DefaultHeader(reportConfig));
		components.add(new GridLayer(reportConfig, 270, 175));
		// Gets the same curve count and curve length that attach used for the page count, so both
		// stay consistent when a constant changes.
		components.add(new Continuous1Lead(reportConfig, getRhythmScale(reportConfig), pageNumber, NUMBER_OF_CURVES, MILLIS_PER_CURVE));
		components.add(new WatermarkLayer(reportConfig, 270, 175));

		return new ReportPage(EOrientation.LANDSCAPE, components);
	}

	private WaveScale getRhythmScale(ReportConfig reportConfig) {
		return new WaveScale(EWaveSpeed.SPEED_25MMS, reportConfig.getParamValue(RHYTHM_AMPLITUDE));
	}

}
