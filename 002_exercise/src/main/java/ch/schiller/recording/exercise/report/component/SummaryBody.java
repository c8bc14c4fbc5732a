/*
 * Renders the summary section of an exercise ECG report: a step table on the left and a trend
 * chart on the right. draw optionally frames the area, casts the recording data to the exercise
 * model, writes the table through drawStepTable, then sizes the chart's value axis with getMaxMeas
 * and fills the chart with the curves built by getStepData. The table shows only the steps from
 * stepIndex for stepCount rows, while the chart always covers every step, so several instances can
 * show different ranges of the same step map. The closing ST max line combines the time of a
 * reference event with the reference measurements for the last J point.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.exercise.report.component.chart.ChartStepBackground;
import ch.schiller.recording.exercise.report.component.chart.ChartSummaryData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.BPSample;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.TableColumnPosition;

import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Fixed-size report component; all text and chart positions below are offsets from
 * getAbsX/getAbsY, so changing the size in the constructor does not move the contents by itself.
 */
public final class SummaryBody extends AbstractReportComponent {

	/**
	 * Placeholder printed when a step has no NIBP event, when the ST max lead, amplitude or slope
	 * is missing, or when no ST max data exists at all.
	 */
	private static final String NO_DATA = "--"; //$NON-NLS-1$

	/**
	 * Supplies exercise-wide values (exercise type, last J point, end time); stepProvider supplies
	 * per-step values, colours and formatted strings. Both are built for the report locale.
	 */
	private final ExerciseDataProvider provider;
	private final StepDataProvider stepProvider;

	/**
	 * First step shown in the table and the number of rows; the body loop does not check them
	 * against the step map size, so callers must pass a range that lies inside it.
	 */
	private final int stepIndex;
	private final int stepCount;

	public SummaryBody(final ReportConfig config, final int stepIndex, final int stepCount) {
		// Placed at 0,0 in its parent with a size of 270 by 116.
		super(config, 0, 0, 270, 116);
		this.provider = new ExerciseDataProvider(config.getLocale());
		this.stepProvider = new StepDataProvider(config.getLocale());
		this.stepIndex = stepIndex;
		this.stepCount = stepCount;
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		// The frame is drawn only on non-thermal printouts: one full-width line along y + height
		// and one along y, stroked together.
		if (!getConfig().isThermalPrintout()) {
			context.setLineWidth(0.5f);
			context.setStrokingColor(Color.BLACK);
			context.setLineCapStyle(0);
			context.setLineJoinStyle(0);

			context.moveTo(getAbsX(), getAbsY() + getHeight());
			context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());

			context.moveTo(getAbsX(), getAbsY());
			context.lineTo(getAbsX() + getWidth(), getAbsY());
			context.stroke();
		}

		// Requires the report's recording data to be an exercise model; anything else fails here
		// with a ClassCastException.
		final var recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

		drawStepTable(context, recordingData.getStepMap(), recordingData.getEventList(),
			recordingData.getReferenceMap());

		// The chart's time axis runs from 0 to the end time derived from the event list.
		final int endTime = ExerciseDataProvider.getEndTime(recordingData.getEventList());
		final int minMeas = 0;
		// The value axis starts at a floor of 200. Example: a maximum load of 250 and a maximum HR
		// of 172 give 250, which getMaxMeas rounds up to 300.
		final int maxMeas = getMaxMeas(recordingData.getTrendSampleLists(), recordingData.getEventList(), 200);
		final boolean drawGrid = !this.getConfig().isThermalPrintout();
		final float axisLineWidth = getConfig().isThermalPrintout() ? 1.0f : 0.5f;
		final var chartConfig = new ReportChartConfig(endTime, minMeas, maxMeas, drawGrid, axisLineWidth);
		chartConfig.setDrawExtendedLegend(getConfig().isThermalPrintout());

		// The chart sits 166 right and 7 up inside this component, 95 by 99 in size, next to the
		// table.
		final var summaryChart = new SummaryChart(getAbsX() + 166, getAbsY() + 7, 95, 99, chartConfig);
		summaryChart.draw(context, getStepData(recordingData.getStepMap(), recordingData.getEventList(),
			recordingData.getTrendSampleLists()));
	}

	/**
	 * Finds one shared axis maximum for load, METs, heart rate and systolic pressure, because all
	 * curves are drawn against the same scale. setValue acts as a floor; each available trend and
	 * each valid auto or manual NIBP reading can only raise it.
	 */
	private int getMaxMeas(final List<IImmutableSampleList2D> trendList, final IEventList eventList, int setValue) {
		final ISampleList load = getSamples(trendList, ENumericSignal.ERGO_LOAD);
		if (load != null) {
			setValue = Math.max(getMaxTrendValue(load, Resolution.ONE), setValue);
		}

		final ISampleList mets = getSamples(trendList, ENumericSignal.ERGO_METS);
		if (mets != null) {
			// METs are converted to tenths, the same resolution the METs curve is given in
			// getStepData, so the axis maximum matches what is plotted.
			setValue = Math.max(getMaxTrendValue(mets, Resolution.create(1, EResolution.DECI)), setValue);
		}

		final ISampleList hr = getSamples(trendList, ENumericSignal.HR);
		if (hr != null) {
			setValue = Math.max(getMaxTrendValue(hr, Resolution.ONE), setValue);
		}

		for (final var event : eventList.getEvents(EEventType.DEVICE_NIBP, EEventType.MANUAL_NIBP)) {
			final var bpEvent = (NIBPEvent) event;
			if (isValid(bpEvent)) {
				setValue = Math.max(bpEvent.getSystolic(), setValue);
			}
		}

		// Rounds up to the next multiple of 100. Example: 250 fails at 0, 100 and 200 and returns
		// 300; exactly 300 returns 300. Values above 9900 leave the loop and come back unrounded.
		final int maxLimit = 10000;
		for (int i = 0; i < maxLimit; i += 100) {
			if (setValue <= i) {
				return i;
			}
		}
		return setValue;
	}

	/**
	 * Takes the largest raw sample, starting from 0, so an empty list or one with only negative
	 * samples yields 0. It then converts that raw value from the signal's own resolution into the
	 * requested one.
	 */
	private int getMaxTrendValue(final ISampleList trend, final Resolution resolution) {
		int loadValue = 0;
		for (int i = 0; i < trend.getSampleCount(); i++) {
			loadValue = Math.max(trend.getValue(i), loadValue);
		}
		return trend.getSignalMetaData().getResolution().convertIntToResolution(loadValue, resolution);
	}

	/**
	 * Returns the list for the signal from the first trend set whose meta data contains it, or
	 * null when none does. getMaxMeas checks for null, while getStepData passes the result
	 * straight into a SampleCurve.
	 */
	private ISampleList getSamples(final List<IImmutableSampleList2D> trendList, final ENumericSignal numericSignal) {
		for (final var meas : trendList) {
			if (meas.getMetaData().containsSignal(numericSignal)) {
				return meas.getSampleList(numericSignal);
			}
		}
		return null;
	}

	/**
	 * Builds the chart content: a coloured background band for every step, the auto and manual
	 * blood pressure curves, and the HR, load and METs curves taken from the trend lists.
	 */
	private ChartSummaryData getStepData(final SortedMap<Integer, ExerciseStep> stepMap, final IEventList eventList,
		final List<IImmutableSampleList2D> trendList) {

		final var summaryData = new ChartSummaryData();

		final var bpAutoSamples = new ArrayList<Pair<Integer, BPSample>>();

		// Covers all steps, not just the table range, so the chart background always spans the
		// whole exercise. Each index is converted to its time key, and the band runs to that
		// step's end time in the colour of its step type.
		for (int i = 0; i < stepMap.size(); i++) {

			// determine step start and end times
			final int startTime = stepProvider.convertStepIndexToTimeKey(stepMap, i);
			final int endTime = stepProvider.getStepEndTime(stepMap, i, eventList);
			final Color stepColor = stepProvider.getStepColor(stepProvider.getStepType(eventList, i));
			summaryData.addBackgroundSection(new ChartStepBackground(startTime, endTime, stepColor));

		}

		// Only device NIBP events go into the auto curve; manual ones are collected separately
		// below. Readings that fail isValid are dropped from both curves.
		for (final var event : eventList.getEvents(EEventType.DEVICE_NIBP)) {
			final var bpEvent = (NIBPEvent) event;
			if (isValid(bpEvent)) {
				bpAutoSamples.add(Pair.of(Integer.valueOf(bpEvent.getTimestamp()),
					new BPSample(Integer.valueOf(bpEvent.getSystolic()), Integer.valueOf(bpEvent.getDiastolic()))));
			}
		}

		final var bpManSamples = new ArrayList<Pair<Integer, BPSample>>();
		for (final var event : eventList.getEvents(EEventType.MANUAL_NIBP)) {
			final var bpEvent = (NIBPEvent) event;
			if (isValid(bpEvent)) {
				bpManSamples.add(Pair.of(Integer.valueOf(bpEvent.getTimestamp()),
					new BPSample(Integer.valueOf(bpEvent.getSystolic()), Integer.valueOf(bpEvent.getDiastolic()))));
			}
		}

		// Thermal printouts get a thicker HR line, and the auto BP curve is filled only on
		// non-thermal output; the manual curve is always filled.
		final float hrLineWidth = getConfig().isThermalPrintout() ? 2.0f : 1.0f;
		summaryData.setHr(new SampleCurve(getSamples(trendList, ENumericSignal.HR), new Color(0, 88, 253), hrLineWidth,
			false, I18N.translate(SummaryBody.class, "SummaryChart.HR", getLocale()), //$NON-NLS-1$
			I18N.translate(SummaryBody.class, "SummaryChart.HR.Unit", getLocale()), Resolution.ONE)); //$NON-NLS-1$
		summaryData.setLoad(new SampleCurve(getSamples(trendList, ENumericSignal.ERGO_LOAD), new Color(152, 123, 35),
			1.0f, false, I18N.translate(SummaryBody.class, "SummaryChart.Load", getLocale()), //$NON-NLS-1$
			I18N.translate(SummaryBody.class, "SummaryChart.Load.Unit", getLocale()), Resolution.ONE)); //$NON-NLS-1$
		summaryData.setMets(new SampleCurve(getSamples(trendList, ENumericSignal.ERGO_METS), new Color(57, 148, 57),
			1.0f, true, I18N.translate(SummaryBody.class, "SummaryChart.METs", getLocale()), //$NON-NLS-1$
			I18N.translate(SummaryBody.class, "SummaryChart.METs.Unit", getLocale()), Resolution.create(1, EResolution.DECI))); //$NON-NLS-1$

		final boolean autoBpFilled = !getConfig().isThermalPrintout();
		summaryData.setBpAuto(new BPCurve(bpAutoSamples, BPCurve.AUTO_CURVECOLOR, 1.0f, autoBpFilled,
			I18N.translate(SummaryBody.class, "SummaryChart.BPAuto", getLocale()), //$NON-NLS-1$
			I18N.translate(SummaryBody.class, "SummaryChart.BPAuto.Unit", getLocale()))); //$NON-NLS-1$
		summaryData.setBpMan(new BPCurve(bpManSamples, BPCurve.MAN_CURVECOLOR, 1.0f, true,
			I18N.translate(SummaryBody.class, "SummaryChart.BPMan", getLocale()), //$NON-NLS-1$
			I18N.translate(SummaryBody.class, "SummaryChart.BPMan.Unit", getLocale()))); //$NON-NLS-1$

		return summaryData;
	}

	/**
	 * Writes the whole table inside one text block: a header row, a unit row, a blank line, one
	 * row per step in range, a blank line and the ST max line. TableColumnPosition moves the
	 * cursor by each increment after a cell is written. The three row kinds must advance by the
	 * same widths in the same order, including columns left empty, or values drift out from under
	 * their headers. Adding a column therefore means adding the same increment to all three.
	 */
	private void drawStepTable(final IGraphicsContext context, final SortedMap<Integer, ExerciseStep> stepMap,
		final IEventList eventList, final Map<EExerciseReferenceType, ExerciseReference> referenceMap)
		throws IOException {

		final var tableColumnPosition = new TableColumnPosition(context);
		// The last J point selects which ST values the header, the rows and the ST max line refer
		// to.
		final EJPoint lastJPoint = provider.getLastJPoint(eventList);
		final ISignal selectedLead = getConfig().getExerciseDefaultLead();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		// Line spacing is 12 × 0.8 = 9.6 for the 8-point font.
		context.setLeading(12 * 0.8f);
		context.setFont(IGraphicsContext.EFontType.BOLD, 8);

		// Moves from the component origin to height − 5 above it, so the first row starts near the
		// edge opposite the origin.
		context.newLineAtOffset(0, getHeight() - 5);

		// column headers
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.Step", getLocale())); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(20);

		context.showText(I18N.translate(SummaryBody.class, "STTable.column.Phase", getLocale())); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(15);

		if (getConfig().isShowExerciseAbsoluteTime()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.Time", getLocale())); //$NON-NLS-1$
			tableColumnPosition.incrementPosition(15);
		}

		// Extra gap of 7 before the first right-aligned column; the unit row and the body rows add
		// the same 7.
		tableColumnPosition.incrementPosition(7);
		context.showText(getLoadLabel(provider.getExerciseType(eventList)), EReportAlign.RIGHT);
		tableColumnPosition.incrementPosition(12);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.HR", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(15);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.BP", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(12);
		// The ST amplitude header appears only for a valid J point, while the next header, over
		// the slope column, is always written; both use the same text.
		if (lastJPoint != EJPoint.InvalidJPoint) {
			context.showText(EnumTranslator.translate(lastJPoint, getLocale()) + " " + selectedLead.getDisplayName(getLocale()), //$NON-NLS-1$
				EReportAlign.RIGHT);
		}
		tableColumnPosition.incrementPosition(12);
		context.showText(EnumTranslator.translate(lastJPoint, getLocale()) + " " + selectedLead.getDisplayName(getLocale()), //$NON-NLS-1$
			EReportAlign.RIGHT);
		tableColumnPosition.incrementPosition(10);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.Borg", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(15);
		if (getConfig().isShowLactate()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.Lactate", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
			tableColumnPosition.incrementPosition(10);
		}
		if (getConfig().isShowVES()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.VES", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
			tableColumnPosition.incrementPosition(10);
		}
		if (getConfig().isShowSpO2()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.SpO2", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		}

		// The unit row starts again at the left; the Step column has no unit, so its width of 20
		// is skipped without text.
		tableColumnPosition.reset();
		tableColumnPosition.incrementPosition(20);

		context.newLine();
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.Phase.Unit", getLocale())); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(15);

		if (getConfig().isShowExerciseAbsoluteTime()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.Time.Unit", getLocale())); //$NON-NLS-1$
			tableColumnPosition.incrementPosition(15);
		}

		tableColumnPosition.incrementPosition(7);
		context.showText(getLoadUnit(provider.getExerciseType(eventList)), EReportAlign.RIGHT);
		tableColumnPosition.incrementPosition(12);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.HR.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(15);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.BP.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(12);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.ST_AMPL.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		tableColumnPosition.incrementPosition(12);
		context.showText(I18N.translate(SummaryBody.class, "STTable.column.ST_SLOPE.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		// The Borg column has no unit, so its widths of 10 and 15 are advanced without writing
		// anything.
		tableColumnPosition.incrementPosition(10);
		tableColumnPosition.incrementPosition(15);
		if (getConfig().isShowLactate()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.Lactate.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
			tableColumnPosition.incrementPosition(10);
		}
		// VES has no unit either, but its width must still be advanced so that SpO2 lines up.
		if (getConfig().isShowVES()) {
			tableColumnPosition.incrementPosition(10);
		}
		if (getConfig().isShowSpO2()) {
			context.showText(I18N.translate(SummaryBody.class, "STTable.column.SpO2.Unit", getLocale()), EReportAlign.RIGHT); //$NON-NLS-1$
		}

		// draw table body
		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		context.newLine();
		context.newLine();
		// One row per step from stepIndex to stepIndex + stepCount − 1. Each row resets the column
		// cursor and uses the step's measurement set for the HR, ST, VES and SpO2 cells.
		for (int i = stepIndex; i < stepIndex + stepCount; i++) {
			final IImmutableMeasurementSet immutableMeasurementSet = stepProvider.getStepMeasurements(stepMap, i);
			tableColumnPosition.reset();
			context.showText(stepProvider.getStepName(eventList, stepMap, i, true), 20);
			tableColumnPosition.incrementPosition(20);

			context.showText(stepProvider.getPhaseTime(stepMap, i, eventList));
			tableColumnPosition.incrementPosition(15);

			if (getConfig().isShowExerciseAbsoluteTime()) {
				context.showText(stepProvider.getStepEndTimeAsString(stepMap, i, eventList));
				tableColumnPosition.incrementPosition(15);
			}

			tableColumnPosition.incrementPosition(7);

			context.showText(getLoadValue(provider.getExerciseType(eventList), stepMap, i), EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(12);

			context.showText(stepProvider.getHeartRateAsString(immutableMeasurementSet), EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(15);

			// The most recent NIBP event belonging to this step; NO_DATA is shown when there is
			// none.
			final NIBPEvent event = stepProvider.getLatestNIBPEvent(stepMap, i, eventList);
			context.showText(event == null ? NO_DATA : event.getBPDisplayString(false), EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(12);

			context.showText(stepProvider.getAmplitude(lastJPoint, selectedLead, immutableMeasurementSet),
				EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(12);
			context.showText(stepProvider.getSlope(lastJPoint, selectedLead, immutableMeasurementSet), EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(10);

			context.showText(stepProvider.getBorgAsString(stepMap, i, eventList), EReportAlign.RIGHT);
			tableColumnPosition.incrementPosition(15);
			if (getConfig().isShowLactate()) {
				context.showText(stepProvider.getLactateAsString(stepMap, i, eventList), EReportAlign.RIGHT);
				tableColumnPosition.incrementPosition(10);
			}
			if (getConfig().isShowVES()) {
				context.showText(stepProvider.getVESCountAsString(immutableMeasurementSet), EReportAlign.RIGHT);
				tableColumnPosition.incrementPosition(10);
			}
			if (getConfig().isShowSpO2()) {
				context.showText(stepProvider.getSPO2asString(immutableMeasurementSet), EReportAlign.RIGHT);
			}
			context.newLine();
		}

		// The ST max summary goes after one blank line, in bold, and ends the text block opened at
		// the start of the method.
		tableColumnPosition.reset();
		context.newLine();
		context.newLine();
		context.setFont(IGraphicsContext.EFontType.BOLD, 8);
		context.showText(getSTMaxInfoLine(lastJPoint, eventList, referenceMap));
		context.endText();
	}

	/**
	 * Produces the full ST max line only when a matching reference event time, a reference for the
	 * J point and an ST max measurement in it all exist; otherwise it prints the label followed by
	 * the placeholder. The full form is label (lead) amplitude mm | slope mV/s @ +elapsed time.
	 * Missing lead, amplitude or slope are each replaced by NO_DATA.
	 */
	private String getSTMaxInfoLine(final EJPoint jPoint, final IEventList eventList,
		final Map<EExerciseReferenceType, ExerciseReference> referenceMap) {
		final String stMaxLabel = I18N.translate(SummaryBody.class, "SummaryBody.STMax.Title", getLocale()); //$NON-NLS-1$
		final Integer stMaxTime = findSTMaxTime(eventList, jPoint);
		// The reference type comes from the J point. A missing reference also skips the ST max
		// lookup, leaving the measurement null.
		final ExerciseReference stMaxReference = referenceMap.get(EExerciseReferenceType.fromJPoint(jPoint));
		final Measurement stMaxMeasurement = stMaxReference != null
			? stepProvider.getSTMax(stMaxReference.getMeasurementMap(), jPoint)
			: null;
		if (stMaxTime != null && stMaxReference != null && stMaxMeasurement != null) {

			final ISignal lead = stMaxMeasurement.getSignalGroup();
			String leadName = (lead == null ? NO_DATA : lead.getDisplayName());

			String amplitude = stepProvider.getAmplitude(jPoint, lead, stMaxReference.getMeasurementMap());
			amplitude = amplitude == null ? NO_DATA : amplitude;

			String slope = stepProvider.getSlope(jPoint, lead, stMaxReference.getMeasurementMap());
			slope = slope == null ? NO_DATA : slope;

			// The event timestamp is treated as milliseconds from the exercise start and is
			// prefixed with a plus sign.
			String time = "+" //$NON-NLS-1$
						  + ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(stMaxTime));

			return String.format("%s (%s) %s mm | %s mV/s @ %s", stMaxLabel, //$NON-NLS-1$
				leadName, amplitude, slope, time);

		} else {
			return String.format("%s (%s)", stMaxLabel, NO_DATA); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the timestamp of the first REFERENCE event whose type matches the J point. Returns
	 * null for a null list, an invalid J point or no matching event.
	 */
	private Integer findSTMaxTime(final IEventList eventList, final EJPoint jPoint) {
		if (eventList != null && jPoint != EJPoint.InvalidJPoint) {
			for (final var event : eventList.getEvents(EEventType.REFERENCE)) {
				final var refEvent = (ExerciseReferenceEvent) event;
				if (refEvent.getReferenceType() == EExerciseReferenceType.fromJPoint(jPoint)) {
					return refEvent.getTimestamp();
				}
			}
		}
		return null;
	}

	/**
	 * Bicycle exercises label the load column as load and treadmill exercises as METs; other types
	 * leave the header blank. getLoadUnit and getLoadValue follow the same split, except that
	 * treadmill METs get no unit.
	 */
	private String getLoadLabel(final EExerciseType exerciseType) {
		switch (exerciseType) {
			case Bicycle:
				return I18N.translate(SummaryBody.class, "STTable.column.Load", getLocale()); //$NON-NLS-1$
			case Treadmill:
				return I18N.translate(SummaryBody.class, "STTable.column.METs", getLocale()); //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
		}
	}

	private String getLoadUnit(final EExerciseType exerciseType) {
		switch (exerciseType) {
			case Bicycle:
				return I18N.translate(SummaryBody.class, "STTable.column.Load.Unit", getLocale()); //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
		}
	}

	private String getLoadValue(final EExerciseType exerciseType, final SortedMap<Integer, ExerciseStep> stepMap,
		final int stepIdx) {
		switch (exerciseType) {
			case Bicycle:
				return stepProvider.getStepLoadWattAsString(stepMap, stepIdx);
			case Treadmill:
				return stepProvider.getStepLoadMetsAsString(stepMap, stepIdx);
			default:
				return ""; //$NON-NLS-1$
		}
	}

	/**
	 * A reading counts only if neither pressure equals 9999 or −1; either value on either pressure
	 * rejects the whole reading, both for the axis maximum and for the curves.
	 */
	private boolean isValid(final NIBPEvent nibpEvent) {
		return nibpEvent.getSystolic() != 9999 && nibpEvent.getSystolic() != -1 && nibpEvent.getDiastolic() != 9999
			   && nibpEvent.getDiastolic() != -1;
	}

}
