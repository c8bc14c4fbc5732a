/*
 * Builds a one-page landscape report that draws every lead's rhythm in two columns at a fixed 25
 * mm/s, with an amplitude scale the user can configure. The constructor lists the accepted lead
 * groups and registers the amplitude parameter. attach splits the recording's signals into two
 * columns in the configured lead order, and createPage stacks the shared fragments, measurement
 * header, grid, two-column rhythm and watermark. The amplitude is read from the ReportConfig of
 * the report being built only when the page is created, not when the format is constructed.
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
import ch.schiller.reporting.component.rhythm10s.RhythmTwoColumn;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report showing only rhythms for each lead in a two column layout for a paper speed of 25 mm/s
 * 
 */
public class Report_RHYTHMS_5S_25MMS_1PAGE extends AbstractRecgReportFormat {

	/** Unique identifier for this report format (plugin id) */
	public static final String KEY = "RHYTHMS_5S_25MMS_1PAGE";

	/** Report parameter: amplitude scale for rhythms */
	private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
			ERhythmAmplitude.AMPL_10MMV);

	public Report_RHYTHMS_5S_25MMS_1PAGE() {
		super(KEY);

		// set the supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		// Only the 9, 12, 15 and 16 lead groups are put into supportedLeadGroups; no other group
		// is added here.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		// register the parameters of this report
		registerParameter(RHYTHM_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_RHYTHMS_5S_25MMS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		// The last argument, 2, asks for a two-column layout, so that both getSignalsForColumn(0)
		// and getSignalsForColumn(1) below refer to existing columns.
		LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData()
				.getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);
		// Both columns end up on the same single page, passed as the left and right column of one
		// RhythmTwoColumn component.
		context.addPage(createPage(reportData,
				leadSetLayout.getSignalsForColumn(0),
				leadSetLayout.getSignalsForColumn(1)));
	}

	private ReportPage createPage(ReportData reportData, List<ISignal> signalsFirstColumn,
			List<ISignal> signalsSecondColumn) {
		IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
		ReportConfig config = reportData.getReportConfig();

		// The order of this list is the order the components are handed to ReportPage: the general
		// fragments first, then the header and grid, then the rhythm traces, with the watermark
		// last.
		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.addAll(getGeneralFragments(reportData));
		fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
		fragments.add(new GridLayer(config));
		fragments.add(new RhythmTwoColumn(config, getRhythmWaveScale(config), signalsFirstColumn, signalsSecondColumn));
		fragments.add(new WatermarkLayer(config));

		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private WaveScale getRhythmWaveScale(ReportConfig config) {
		// Only the amplitude is configurable; the speed stays at 25 mm/s. The cast works because
		// the value stored under RHYTHM_AMPLITUDE is an ERhythmAmplitude, whose descriptor was
		// created with AMPL_10MMV as its default argument.
		return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) config.getParamValue(RHYTHM_AMPLITUDE));
	}
}
