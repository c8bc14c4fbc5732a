/*
 * Draws the SVC section of a spirometry report: two horizontal border lines, a chart of the SVC
 * flow curves against time, and a value table. draw reads the pre and post SVC steps from the
 * report model and passes them to the inherited getChartData to build the curves. It sizes the
 * time axis from the longest curve, then builds a ReportTableModel over a SpirometryDataProvider.
 * Finally it lets the inherited getColumns choose the visible columns for the current
 * spirometryDataType.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.ESpirometryTableType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.recording.spiro.report.component.chart.EChartCurveScale;
import ch.schiller.recording.spiro.report.component.chart.ReportAxisConfig;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class SVCBody extends SpiroBody {

	/**
	 * Table rows, one per signal with its display unit; the LinkedHashMap keeps insertion order,
	 * so the type, unit and value columns list SVC, ERV, IRV and SVC_TV in this order.
	 */
	private static final Map<ENumericSignal, EUnit> SIGNALS = new LinkedHashMap<>();
	private static final ESpirometryTableType TABLE_TYPE = ESpirometryTableType.SVC;

	static {
		SIGNALS.put(ENumericSignal.SPIRO_SVC, EUnit.Liter);
		SIGNALS.put(ENumericSignal.SPIRO_ERV, EUnit.Liter);
		SIGNALS.put(ENumericSignal.SPIRO_IRV, EUnit.Liter);
		SIGNALS.put(ENumericSignal.SPIRO_SVC_TV, EUnit.Liter);
	}

	public SVCBody(final ReportConfig config, final ESpirometryDataType spirometryDataType) {
		super(config, spirometryDataType);
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		final ISpiroReportModel recordingData = (ISpiroReportModel) reportData.getRecordingData();
		context.setLineWidth(0.5f);
		context.setStrokingColor(Color.BLACK);
		context.setLineCapStyle(0);
		context.setLineJoinStyle(0);
		// Borders
		context.moveTo(getAbsX(), getAbsY() + getHeight());
		context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
		context.moveTo(getAbsX(), getAbsY());
		context.lineTo(getAbsX() + getWidth(), getAbsY());
		context.stroke();
		// Chart
		final List<ChartCurve> chartData = getChartData(TABLE_TYPE, EECGSignal.SPIRO_SVC_FLOW, recordingData.getPreSVC(),
				recordingData.getPostSVC());
		// The axis length is picked from three fixed steps: a longest curve of 31 s gives length
		// 50, one of 12 s gives 25, and an empty chart gives 0 and so 25.
		final int maxSeconds = calcMaxSeconds(chartData);
		int length;
		if (maxSeconds > 50) {
			length = 60;
		} else if (maxSeconds > 25) {
			length = 50;
		} else {
			length = 25;
		}
		// Keeps the time axis 250 units long whatever its range: 25 s gives 10 units per second,
		// 50 s gives 5, 60 s about 4.17.
		final float scale = 250.0f / length;
		final ReportAxisConfig xAxis = new ReportAxisConfig(I18N.translate(SVCBody.class, "chart.axis.time.text", getConfig().getLocale()), 0, length,
				scale);
		// The volume axis always spans 0 to 7, independent of the recorded data.
		final ReportAxisConfig yAxis = new ReportAxisConfig(I18N.translate(SVCBody.class, "chart.axis.volume.text", getConfig().getLocale()), 0, 7,
				EChartCurveScale.SCALE_10MML);
		final VolumeChart reportChart = new VolumeChart(getAbsX() + 10.0f, getAbsY() + 70.0f, new ReportChartConfig(xAxis, yAxis), false);
		// The predicted SVC goes through convert, so a missing reference measurement reaches the
		// chart as null.
		reportChart.draw(context, chartData, null, convert(recordingData.getReferenceMeasurements().get(ENumericSignal.SPIRO_SVC)), null);
		// Tabelle
		final ReportTable reportTable = new ReportTable(getAbsX() + 105.0f, getAbsY() + 47.0f, getConfig().getLocale());
		reportTable.draw(context, createColumns(recordingData.getReferenceMeasurements(), recordingData.getLowerLimitMeasurements(),
				recordingData.getPreSVC(), recordingData.getPostSVC()));
	}

	private List<ReportTable.Column> createColumns(final IImmutableMeasurementSet ref, final IImmutableMeasurementSet lowerLimit,
			final Optional<SpirometryData.SpirometryStep> pre, final Optional<SpirometryData.SpirometryStep> post) {
		// Only steps that are present get an entry, so a recording without a post step leaves
		// Post_SVC absent from the map the provider sees.
		final Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
		pre.ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_SVC, value));
		post.ifPresent(value -> stepMap.put(ESpirometryStepType.Post_SVC, value));
		final SpirometryDataProvider dataProvider = new SpirometryDataProvider(ref, lowerLimit, stepMap, ESpirometryReportType.Best,
				EUnit.LiterPerSecond, getConfig().getLocale());
		final ReportTableModel reportTableModel = new ReportTableModel(SIGNALS, dataProvider);
		// Every column kind is filled whatever the data type; getColumns later reads only the ones
		// the current spirometryDataType shows.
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

	/**
	 * Each curve's duration is its sample count converted to milliseconds by its sampling
	 * frequency, divided by 1000 and rounded up, so 12345 ms becomes 13 s; an empty list yields 0.
	 */
	private int calcMaxSeconds(final List<ChartCurve> curves) {
		return curves.stream()
				.mapToInt(curve -> (int) Math
						.ceil(curve.getCurveSamples().getSignalMetaData().getSamplingFrequency().getMillisecondsForSamples(
								curve.getCurveSamples().getSampleCount()) / 1000.0f))
				.max().orElse(0);
	}

}
