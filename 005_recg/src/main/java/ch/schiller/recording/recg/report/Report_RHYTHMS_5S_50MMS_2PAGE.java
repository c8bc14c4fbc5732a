/*
 * Builds a two-page landscape report that shows enhanced rhythm waveforms at a fixed 50 mm/s, with
 * a configurable amplitude scale. attach splits the leads into two columns in the configured lead
 * order and gives each column a page of its own. createPage builds each page from the shared
 * fragments, measurement header, grid, a single enhanced rhythm column and watermark. The two
 * pages differ only in their signal list and in the first flag passed to the rhythm component.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IAmplitudeScale;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumnEnhanced;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report showing enhanced rhythm waveforms for each lead at a paper speed of 50 mm/s. Two page report, the leads are
 * split into two columns and each column is shown on its own page.
 */
public class Report_RHYTHMS_5S_50MMS_2PAGE extends AbstractRecgReportFormat {

	/** Unique identifier for this report format (plugin id) */
	public static final String KEY = "RHYTHMS_5S_50MMS_2PAGE";

	/** Report parameter: amplitude scale for rhythms */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
			ERhythmAmplitude.AMPL_10MMV);

	public Report_RHYTHMS_5S_50MMS_2PAGE() {
		super(KEY);

		// set the supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		// This format accepts the same four lead groups as the 25 mm/s one-page rhythm format.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		// register the parameters of this report
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RHYTHMS_5S_50MMS_2PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData()
				.getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);
		// Pages are added in column order: column 0 comes first, with first set to true, and
		// column 1 follows with first set to false. Swapping the calls would change the page order
		// of the printed report.
		context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0), true));
		context.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(1), false));
	}

	/**
	 * first is passed unchanged to RhythmOneColumnEnhanced, so each page can tell whether it holds
	 * the first or the second half of the leads.
	 */
	private ReportPage createPage(ReportData reportData, List<ISignal> signals, boolean first) {
		IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
		ReportConfig config = reportData.getReportConfig();

		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.addAll(getGeneralFragments(reportData));
		fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
		fragments.add(new GridLayer(config));
		// The argument order here (signals, then scale, then flag) differs from the order
		// RhythmTwoColumn takes in the one-page format.
		fragments.add(new RhythmOneColumnEnhanced(config, signals, getRhythmScale(config), first));
		fragments.add(new WatermarkLayer(config));

		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private WaveScale getRhythmScale(ReportConfig config) {
		// At 50 mm/s each page can show only half the time span that would fit at 25 mm/s, which
		// is one reason each column gets a page of its own. Only the amplitude comes from the
		// configuration.
		return new WaveScale(EWaveSpeed.SPEED_50MMS, (IAmplitudeScale) config.getParamValue(RHYTHM_AMPLITUDE));
	}

}
