/*
 * Prints the whole filtered rhythm recording as single-lead continuous curves at 6.25 mm/s on as
 * many landscape pages as needed. attach works out the recording length in milliseconds, divides
 * it into pages of 16 curves of 40 s each, and calls createPage once per page with a 1-based page
 * number. Each page adds a header, a full-page grid, a Continuous1Lead with the page number and
 * curve layout, and a watermark.
 */
package ch.schiller.recording.exercise.report;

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

/**
 * This class creates an 'Exercise ECG' report for continuous data with
 * 6,25 mm/s.
 */
public class Report_EECG_CONTINUOUS_6p25MMS extends AbstractEecgReportFormat {

	public static final String KEY = "EECG_CONTINUOUS_6p25MMS";

	/**
	 * Amplitude parameter for the rhythm curves, defaulting to AMPL_5MMV; it is registered in the
	 * constructor.
	 */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createContinuousAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);
	private static final int NUMBER_OF_CURVES = 16;
	/**
	 * At 6.25 mm/s, one 40 s curve is 250 mm long.
	 */
	private static final long MILLIS_PER_CURVE = 40 * 1000;

	/**
	 * Constructor.
	 */
	public Report_EECG_CONTINUOUS_6p25MMS() {
		super(KEY);

		// supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		// register parameter
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_EECG_CONTINUOUS_6p25MMS.class, this.getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

		final SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
		// Gets the length of the filtered rhythm recording in milliseconds from its sample count
		// and sampling frequency.
		final long milli = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
		final long pageLength = MILLIS_PER_CURVE * NUMBER_OF_CURVES;
		// Takes the ceiling of the length divided by 640000 ms per page. For example, exactly
		// 640000 ms gives 1 page and 640001 ms gives 2; an empty recording of 0 ms gives 0 pages.
		final long numberOfPages = (milli % pageLength == 0) ? milli / pageLength : (milli / pageLength) + 1;

		for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
			// Page numbers start at 1; Continuous1Lead receives this number along with the curve
			// count and curve length.
			ReportPage page = createPage(reportData, pageIdx + 1);
			context.addPage(page);
		}
	}

	private ReportPage createPage(ReportData reportData, final int pageNumber) {
		final ReportConfig config = reportData.getReportConfig();
		final List<AbstractReportComponent> fragments = new ArrayList<>();

		// add header
		fragments.add(new DefaultHeader(config));

		// add grid over whole page;
		fragments.add(new GridLayer(config, 270, 175));

		// add rhythm
		fragments.add(new Continuous1Lead(config, this.getRhythmWaveScale(config),
				pageNumber, NUMBER_OF_CURVES, MILLIS_PER_CURVE));

		// add watermark
		fragments.add(new WatermarkLayer(config, 270, 175));

		// Every page has the same fixed layout; only the page number passed to Continuous1Lead
		// changes from page to page.
		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	/**
	 * Gets the wave scale for the rhythm curves.
	 *
	 * @param config The report configuration.
	 * @return An instance of {@link WaveScale}; never null.
	 */
	private WaveScale getRhythmWaveScale(ReportConfig config) {
		return new WaveScale(EWaveSpeed.SPEED_6p25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
	}
}
