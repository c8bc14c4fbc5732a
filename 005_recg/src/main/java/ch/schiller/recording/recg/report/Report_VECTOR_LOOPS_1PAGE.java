/*
 * Builds a one-page landscape report of vector ECG loops and decides whether a recording can be
 * shown that way. A recording is accepted when it is a resting ECG, its lead group is one of the
 * four added in the constructor, and it either carries orthogonal XYZ signals or holds the license
 * option and the average signals needed to compute them. createPage adds a VectorLoops component
 * with a fixed scale and tells it whether that calculation is licensed. Unlike the rhythm formats,
 * it registers no parameters.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.license.model.EOption;
import ch.schiller.recording.recg.VectorUtils;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.recording.recg.report.component.VectorLoops;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm10s.IRhythm10sReportModel;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report showing the vector ECG loops.
 * 
 */
public class Report_VECTOR_LOOPS_1PAGE extends AbstractRecgReportFormat {

	/** Unique identifier for this report format (plugin id) */
	public static final String KEY = "VECTOR_LOOPS_1PAGE";

	public Report_VECTOR_LOOPS_1PAGE() {
		super(KEY);

		// set the supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
		// No registerParameter call follows, so this format exposes no user-settable scale.
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_VECTOR_LOOPS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		context.addPage(createPage(reportData));
	}

	@Override
	public boolean supportsRecordingType(ERecordingType recordingType) {
		// Every recording type other than RestingECG is rejected.
		return recordingType == ERecordingType.RestingECG;
	}

	@Override
	public boolean supportsLeadGroup(ELeadGroup leadGroup) {
		// A null lead group is answered with false before contains is called on
		// supportedLeadGroups.
		if (leadGroup == null) {
			return false;
		}

		return supportedLeadGroups.contains(leadGroup);
	}

	@Override
	public boolean supportsReportData(ReportData reportData) {
		// orthogonal XYZ signals available -> no data check required
		List<ISignal> xyzSignals = reportData.getRecordingData().getLeadConfiguration().getCorrespondingXyzSignals();
		// Recorded XYZ signals are sufficient on their own, so neither the license option nor the
		// average data is examined in this case.
		if (!xyzSignals.isEmpty()) {
			return true;
		}

		// no orthogonal signals available, vector ecg calc. still possible?
		if (!reportData.containsOptions(EOption.VectorEcgCalculation)) {
			// Without XYZ signals and without the VectorEcgCalculation option, there is no way to
			// obtain loops.
			return false;
		}

		// option for vector ecg calc available, check the required data
		SignalMetaData2D metaData = ((IRhythm10sReportModel) reportData.getRecordingData()).getAverage10sSampleList(0)
				.getMetaData();
		// Only the average sample list at index 0 is inspected, and every signal id returned by
		// VectorUtils.getRequiredSignalsForTransformation must be present; a single missing id
		// rejects the report.
		return metaData.getSignalIds().containsAll(VectorUtils.getRequiredSignalsForTransformation());
	}

	private ReportPage createPage(ReportData reportData) {
		IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();

		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.addAll(getGeneralFragments(reportData));
		fragments.add(new MeasurementHeader(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
		fragments.add(new GridLayer(reportData.getReportConfig()));
		// The scale is fixed at 50 mm/s and 20 mm/mV. The boolean tells VectorLoops whether the
		// license allows it to compute loops, which applies to the case where no XYZ signals are
		// present.
		fragments.add(new VectorLoops(reportData.getReportConfig(),
				new WaveScale(EWaveSpeed.SPEED_50MMS, ERhythmAmplitude.AMPL_20MMV),
				reportData.containsOptions(EOption.VectorEcgCalculation)));
		fragments.add(new WatermarkLayer(reportData.getReportConfig()));

		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

}
