/*
 * Draws the FVC section of a spirometry report. It outlines the body with top and bottom rules,
 * then draws a flow-volume chart, then a volume-time chart with a results table beneath it. The
 * pre and post FVC steps of the report model feed all three parts. The guideline found in the
 * event list controls the volume-time chart: GRS_2015 fits the time axis to the recorded start and
 * end, narrows the volume scale, raises the chart and adds the SVC signals to the table. The
 * guideline also decides whether volume is inverted and reference markers are drawn.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.ESpirometryTableType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.recording.spiro.report.component.chart.ChartPoint;
import ch.schiller.recording.spiro.report.component.chart.EChartCurveScale;
import ch.schiller.recording.spiro.report.component.chart.ReportAxisConfig;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FVCBody extends SpiroBody
{
	/**
	 * LinkedHashMap keeps the put order, which is the signal order handed to the table model.
	 */
	private final static Map<ENumericSignal, EUnit> FVC_SIGNALS = new LinkedHashMap<>();
	/**
	 * These signals are appended to the FVC ones only under GRS_2015.
	 */
	private final static Map<ENumericSignal, EUnit> SVC_SIGNALS = new LinkedHashMap<>();
	private final static ESpirometryTableType TABLE_TYPE = ESpirometryTableType.FVC;

	/**
	 * Default volume-time axis ranges, in seconds and litres; the time span covers 16 units.
	 */
	private final static int DEFAULT_TIME_MIN = -1;
	private final static int DEFAULT_TIME_MAX = 15;
	private final static int DEFAULT_VOLUME_MIN = -1;
	private final static int DEFAULT_VOLUME_MAX = 7;

	static {
		FVC_SIGNALS.put(ENumericSignal.SPIRO_FVC,                   EUnit.Liter);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_FEV1_0,                EUnit.Liter);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_FEV1_0_FVC_RAT,        EUnit.Percent);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_PEF,                   EUnit.LiterPerSecond);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_MEF75_PCT,             EUnit.LiterPerSecond);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_MEF50_PCT,             EUnit.LiterPerSecond);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_MEF25_PCT,             EUnit.LiterPerSecond);
		FVC_SIGNALS.put(ENumericSignal.SPIRO_FIVC,                  EUnit.Liter);
		SVC_SIGNALS.put(ENumericSignal.SPIRO_IC,                    EUnit.Liter);
		SVC_SIGNALS.put(ENumericSignal.SPIRO_ERV,                   EUnit.Liter);
		SVC_SIGNALS.put(ENumericSignal.SPIRO_IVC,                   EUnit.Liter);
		SVC_SIGNALS.put(ENumericSignal.SPIRO_SVC_TV,                EUnit.Liter);
	}

	public FVCBody(ReportConfig config, ESpirometryDataType spirometryDataType)
	{
		super(config, spirometryDataType);
	}

	@Override
	public void draw(
			IGraphicsContext context,
			ReportData reportData) throws IOException
	{
		final ISpiroReportModel recordingData = (ISpiroReportModel) reportData.getRecordingData();

		context.setLineWidth(0.5f);
		context.setStrokingColor(Color.BLACK);
		context.setLineCapStyle(0);
		context.setLineJoinStyle(0);

		// draw horizontal lines along both edges of the body
		context.moveTo(
				getAbsX(), getAbsY() + getHeight());
		context.lineTo(
				getAbsX() + getWidth(), getAbsY() + getHeight());

		context.moveTo(
				getAbsX(), getAbsY());
		context.lineTo(
				getAbsX() + getWidth(), getAbsY());

		// One stroke call paints both lines queued by the moveTo and lineTo pairs above.
		context.stroke();

		final ReportAxisConfig xAxis1 = new ReportAxisConfig(
				I18N.translate(FVCBody.class, "chart.axis.volume.text", getConfig().getLocale()),
				DEFAULT_VOLUME_MIN, DEFAULT_VOLUME_MAX, EChartCurveScale.SCALE_10MML);
		// The flow axis has a fixed range of -12 to 14, independent of the guideline.
		final ReportAxisConfig yAxis1 = new ReportAxisConfig(
				I18N.translate(FVCBody.class, "chart.axis.flow.text", getConfig().getLocale()),
				-12, 14, EChartCurveScale.SCALE_5MML_S);
		final FlowChart flowChart = new FlowChart(getAbsX() + 10, getAbsY() + 15f,
				new ReportChartConfig(xAxis1, yAxis1));
		flowChart.draw(
				context,
				getChartData(TABLE_TYPE, EECGSignal.SPIRO_FVC_FLOW, recordingData.getPreFVC(), recordingData.getPostFVC()),
				recordingData.getReferenceMeasurements());

		// Absent steps become empty lists, so getGuidelineInfo always receives lists rather than
		// null.
		final List<IImmutableSampleList2D> preSamples = recordingData.getPreFVC()
				.isPresent() ? recordingData.getPreFVC()
				.get().getSampleLists() : Collections.emptyList();
		final List<IImmutableSampleList2D> postSamples = recordingData.getPostFVC()
				.isPresent() ? recordingData.getPostFVC()
				.get().getSampleLists() : Collections.emptyList();
		final SpirometryUtils.GuidelineInfo info = SpirometryUtils.getGuidelineInfo(recordingData.getEventList(), preSamples, postSamples);
		int timeMin = DEFAULT_TIME_MIN, timeMax = DEFAULT_TIME_MAX;
		float timeAxisWidth = EChartCurveScale.SCALE_10MMS.getValue();
		float volumeAxisWidth = EChartCurveScale.SCALE_10MML.getValue();
		int vtChartLeftBottomY = 65;
		Map<ENumericSignal, EUnit> signals = new LinkedHashMap<>(FVC_SIGNALS);
		boolean invertVolume = info.getGuideline().useInvertedFvcVolume();
		if (info.getGuideline() == ESpirometryGuideline.GRS_2015) {
			// Example: start 0.3 s and end 9.6 s give an axis of 0 to 10. The width per unit then
			// becomes w*16/10 = 1.6w, so the span of 10 units has the same total length (16w) as
			// the default 16 units.
			timeMin = (int)Math.floor(info.getStartTime() - 0f);
			timeMax = (int)Math.ceil(info.getEndTime() + 0f);
			timeAxisWidth =  timeAxisWidth * 16 / (timeMax - timeMin);
			// The volume axis is shrunk to 8/10 of its scale.
			volumeAxisWidth = volumeAxisWidth * 8 / 10;
			// The higher position is used when the chart is drawn under GRS_2015; the table below
			// follows this offset.
			vtChartLeftBottomY = 81;
			signals.putAll(SVC_SIGNALS);
		}
		final ReportAxisConfig xAxis2 = new ReportAxisConfig(
				I18N.translate(FVCBody.class, "chart.axis.time.text", getConfig().getLocale()),
				timeMin, timeMax, timeAxisWidth);
		final ReportAxisConfig yAxis2 = new ReportAxisConfig(
				I18N.translate(FVCBody.class, "chart.axis.volume.text", getConfig().getLocale()),
				DEFAULT_VOLUME_MIN, DEFAULT_VOLUME_MAX, volumeAxisWidth);
		final VolumeChart volumeChart = new VolumeChart(getAbsX() + 105f, getAbsY() + vtChartLeftBottomY, new ReportChartConfig(xAxis2, yAxis2), invertVolume);
		// The volume-time chart is fed the same FVC flow curves as the flow-volume chart, built by
		// a second getChartData call.
		final List<ChartCurve> volumeChartData = getChartData(TABLE_TYPE, EECGSignal.SPIRO_FVC_FLOW, recordingData.getPreFVC(), recordingData.getPostFVC());
		if (invertVolume) {
			// With inverted volume, the reference FVC is passed along with a reference FEV1 point
			// at 1 second. The point is omitted when convert returns null for FEV1.
			final Float fev1Y = convert(recordingData.getReferenceMeasurements().get(ENumericSignal.SPIRO_FEV1_0));
			volumeChart.draw(context, volumeChartData,
					1f,
					convert(recordingData.getReferenceMeasurements().get(ENumericSignal.SPIRO_FVC)),
					fev1Y != null ? new ChartPoint(1f, fev1Y) : null);
		} else {
			volumeChart.draw(context, volumeChartData, null, null, null);
		}

		// The table is anchored 16 units below the volume-time chart origin, so it moves together
		// with the chart.
		final ReportTable reportTable = new ReportTable(getAbsX() + 105f, getAbsY() + vtChartLeftBottomY - 16f, getConfig().getLocale());
		reportTable.draw(
				context,
				createColumns(
						signals,
						recordingData.getReferenceMeasurements(),
						recordingData.getLowerLimitMeasurements(),
						recordingData.getPreFVC(), recordingData.getPostFVC()));
	}

	private List<ReportTable.Column> createColumns(Map<ENumericSignal, EUnit> signals, IImmutableMeasurementSet ref,
												   IImmutableMeasurementSet lowerLimit,
												   Optional<SpirometryData.SpirometryStep> pre,
												   Optional<SpirometryData.SpirometryStep> post)
	{
		// EnumMap keyed only by Pre_FVC and Post_FVC; a missing step leaves its key out instead of
		// storing null.
		final Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
		pre.ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_FVC, value));
		post.ifPresent(value -> stepMap.put(ESpirometryStepType.Post_FVC, value));
		// Best selects the best-trial values for the table; flow values use litres per second.
		SpirometryDataProvider dataProvider = new SpirometryDataProvider(
				ref,
				lowerLimit,
				stepMap,
				ESpirometryReportType.Best,
				EUnit.LiterPerSecond,
				getConfig().getLocale()
		);
		// The fill steps add reference, LLN, best, difference, pre and post z-score and pre and
		// post trial values before getColumns turns the model into table columns.
		final ReportTableModel reportTableModel = new ReportTableModel(signals, dataProvider);
		reportTableModel.fillReferenceValues();
		reportTableModel.fillLLNValues();
		reportTableModel.fillBestValues();
		reportTableModel.fillDiffValues();
		reportTableModel.fillPreZScoreValues();
		reportTableModel.fillPostZScoreValues();
		reportTableModel.fillPreTrials();
		reportTableModel.fillPostTrials();
		return getColumns(reportTableModel);
	}
}
