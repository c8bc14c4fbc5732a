/*
 * Builds a one-page landscape report in which the rhythms are placed on an ECG grid at a fixed 25
 * mm/s, with a configurable amplitude scale. Unlike the column formats, attach does not compute a
 * lead layout. RhythmGrid receives only the config and the wave scale, so it decides for itself
 * which signals to draw and where. createPage stacks the shared fragments, measurement header,
 * grid, rhythm grid and watermark.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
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
import ch.schiller.reporting.component.rhythm10s.RhythmGrid;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report showing the rhythms of the leads arranged on an ECG grid for a paper speed of 25 mm/s
 * 
 */
public class Report_RHYTHMS_GRID_25MMS_1PAGE extends AbstractRecgReportFormat {

	/** Unique identifier for this report format (plugin id) */
	public static final String KEY = "RHYTHMS_GRID_25MMS_1PAGE";

	/** Report parameter: amplitude scale for rhythms */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
			ERhythmAmplitude.AMPL_10MMV);

	public Report_RHYTHMS_GRID_25MMS_1PAGE() {
		super(KEY);

		// set the supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		// The lead groups added here match those of the column-based rhythm formats.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		// register the parameters of this report
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RHYTHMS_GRID_25MMS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		// Exactly one page is added, whatever the lead count of the recording.
		context.addPage(createPage(reportData));
	}

	private ReportPage createPage(ReportData reportData) {
		IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
		ReportConfig config = reportData.getReportConfig();

		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.addAll(getGeneralFragments(reportData));
		fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
		fragments.add(new GridLayer(config));
		// No signal list is passed; everything RhythmGrid knows about the recording comes through
		// config.
		fragments.add(new RhythmGrid(config, getRhythmScale(config)));
		fragments.add(new WatermarkLayer(config));

		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private WaveScale getRhythmScale(ReportConfig config) {
		// The scale is rebuilt on every page creation, so a change to RHYTHM_AMPLITUDE in the
		// config takes effect on the next report without creating a new format instance.
		return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) config.getParamValue(RHYTHM_AMPLITUDE));
	}
}
