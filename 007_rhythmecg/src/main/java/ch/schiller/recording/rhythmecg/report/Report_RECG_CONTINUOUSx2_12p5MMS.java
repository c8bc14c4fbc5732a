/*
 * Splits a filtered rhythm recording into landscape pages of 8 curves, each 20 seconds long, drawn
 * at 12.5 mm/s through the two-lead continuous component. The constructor lists the four accepted
 * lead groups and registers an amplitude parameter that defaults to AMPL_5MMV. attach turns the
 * sample count into milliseconds with the sampling frequency, rounds up to whole pages, and adds
 * one page per step with a 1-based number. createPage assembles the header, grid, Continuous2Lead
 * curves and watermark, and getRhythmScale pairs the fixed speed with the configured amplitude.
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
import ch.schiller.reporting.component.rhythm.Continuous2Lead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RECG_CONTINUOUSx2_12p5MMS extends AbstractRhythmReportFormat {

	public static final String KEY = "RECG_CONTINUOUSx2_12p5MMS";
	private static final int NUMBER_OF_CURVES = 8;
	/**
	 * 8 curves of 20 000 ms give 160 000 ms per page.
	 */
	private static final long MILLIS_PER_CURVE = 20000l;
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createContinuousAmplParamDesc(KEY,
			ERhythmAmplitude.AMPL_5MMV);

	public Report_RECG_CONTINUOUSx2_12p5MMS() {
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
		return I18N.translate(Report_RECG_CONTINUOUSx2_12p5MMS.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		// Throws ClassCastException unless the recording data is an IRhythmEcgReportModel.
		IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();

		SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
		long rhythmMillis = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
		long millisPerPage = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
		// Rounds up. For example, 170 000 ms gives 1 remainder 10 000, so 2 pages, while exactly
		// 320 000 ms gives 2 pages with no extra. An empty recording yields no pages.
		long pages = (rhythmMillis % millisPerPage == 0) ? rhythmMillis / millisPerPage : (rhythmMillis / millisPerPage) + 1;

		for (int i = 0; i < pages; i++) {
			ReportPage reportPage = createPage(reportData, i + 1);
			context.addPage(reportPage);
		}
	}

	private ReportPage createPage(ReportData reportData, int pageNumber) {
		ReportConfig reportConfig = reportData.getReportConfig();
		List<AbstractReportComponent> components = new ArrayList<AbstractReportComponent>();
		components.add(new DefaultHeader(reportConfig));
		components.add(new GridLayer(reportConfig, 270, 175));
		// Receives the 1-based page number together with the same constants attach used, so each
		// page shows its own 160-second slice.
		components.add(new Continuous2Lead(reportConfig, getRhythmScale(reportConfig), pageNumber, NUMBER_OF_CURVES, MILLIS_PER_CURVE));
		components.add(new WatermarkLayer(reportConfig, 270, 175));

		return new ReportPage(EOrientation.LANDSCAPE, components);
	}

	private WaveScale getRhythmScale(ReportConfig reportConfig) {
		return new WaveScale(EWaveSpeed.SPEED_12p5MMS, reportConfig.getParamValue(RHYTHM_AMPLITUDE));
	}

}
