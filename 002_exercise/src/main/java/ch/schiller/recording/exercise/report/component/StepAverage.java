/*
 * Draws one exercise step's average block: a colored phase bar with two short text columns of step
 * measurements, then the averaged beat of every lead in a two-column lead layout. draw lets the
 * superclass render first, then adds the text, then the curves. Both helpers cast the recording
 * data to IExerciseEcgReportModel and read the same step map with stepIdx, which is a zero-based
 * step index. Step values come from StepDataProvider. The last J point from ExerciseDataProvider
 * feeds both curve configs and every ST value. When enabled and present, the pre-stress reference
 * average is drawn under each lead in its own color.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.SortedMap;

/**
 * Prints average curves at a specified exercise step.
 *
 */
public class StepAverage extends AbstractStepAverage {

	/**
	 * Exercise data provider.
	 */
	private final ExerciseDataProvider provider;

	/**
	 * Step data provider.
	 */
	private final StepDataProvider stepProvider;

	/**
	 * Step index to print.
	 */
	private final int stepIdx;

	/**
	 * relX and relY go to the superclass as the component position, and both providers take the
	 * report locale. stepIdx is counted from zero: the header shows stepIdx + 1.
	 */
	public StepAverage(final ReportConfig reportConfig, final float relX, final float relY, final int stepIdx,
			final StepAverageConfig config) {
		super(reportConfig, config, relX, relY);
		this.provider = new ExerciseDataProvider(reportConfig.getLocale());
		this.stepProvider = new StepDataProvider(reportConfig.getLocale());
		this.stepIdx = stepIdx;
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		// The base content is drawn first so the text and curves added below paint over it.
		super.draw(context, reportData);

		drawStepMeasurements(context, reportData, stepIdx);

		drawStepAverageCurves(context, reportData, stepIdx);
	}

	/**
	 * Both text blocks start from the same origin, 165 above the component's Y. The title and the
	 * header on the first row are shifted 5 and 25 to the right. Each newLine drops one row of
	 * 9.6.
	 */
	private void drawStepMeasurements(final IGraphicsContext context, final ReportData reportData, final int stepIdx)
			throws IOException {
		final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

		final SortedMap<Integer, ExerciseStep> stepMap = recordingData.getStepMap();
		final IEventList eventList = recordingData.getEventList();

		// Draw colored phase box
		if (!getConfig().isThermalPrintout()) {
			// The fill colour comes from the step type found for stepIdx in the event list. The
			// rectangle spans the full width and runs from 166 to 183 above the component origin.
			// The bar is skipped on thermal printouts.
			context.setNonstrokingColor(stepProvider.getStepColor(stepProvider.getStepType(eventList, stepIdx)));
			context.moveTo(getAbsX(), getAbsY() + 166.0f);
			context.lineTo(getAbsX() + getWidth(), getAbsY() + 166.0f);
			context.lineTo(getAbsX() + getWidth(), getAbsY() + 166.0f + 17.0f);
			context.lineTo(getAbsX(), getAbsY() + 166.0f + 17.0f);
			context.fill();
		}

		// Draw step title and first measurement column
		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(getAbsX(), getAbsY() + 165);
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.BOLD, 9);
		// The offset puts the first row at 165 + 14 = 179, which is inside the coloured bar
		// (166–183).
		context.newLineAtOffset(5, 14);
		// A configured title replaces the generated step name. The generated name is still
		// computed, because orElse evaluates its argument eagerly.
		context.showText(stepAverageConfig.getTitle().orElse(stepProvider.getStepName(eventList, stepMap, stepIdx, true)), 20);

		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		context.newLine();
		context.showText(stepProvider.getPhaseTime(stepMap, stepIdx, eventList) + " "
				+ I18N.translate(StepAverage.class, "StepMeasurements.Phase.Unit", this.getLocale()));
		context.newLine();
		context.showText(stepProvider.getStepLoadWattAsString(stepMap, stepIdx) + " "
				+ I18N.translate(StepAverage.class, "StepMeasurements.Load.Unit", this.getLocale()));
		context.newLine();
		context.showText(
				stepProvider.getHeartRateAsString(stepProvider.getStepMeasurements(stepMap, stepIdx)) + " "
						+ I18N.translate(StepAverage.class, "StepMeasurements.HR.Unit", this.getLocale()));
		context.endText();

		// Draw step header and second measurement column
		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(getAbsX(), getAbsY() + 165);
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.BOLD, 9);
		context.newLineAtOffset(25, 14);
		// "Step n of m" is printed only when no title is configured. For stepIdx 2 in a map of 5
		// steps it shows 3 and 5. The newLine that follows runs either way, so the rows stay
		// aligned.
		if(!stepAverageConfig.getTitle().isPresent())
		context.showText(I18N.translate(StepAverage.class, "StepMeasurements.Header",
				this.getLocale(), stepIdx + 1, stepMap.size()));

		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		context.newLine();
		// When the absolute-time row is hidden, METs and BP each move up one row.
		if (getConfig().isShowExerciseAbsoluteTime()) {
			context.showText(stepProvider.getStepEndTimeAsString(stepMap, stepIdx, eventList) + " "
					+ I18N.translate(StepAverage.class, "StepMeasurements.Time.Unit", this.getLocale()));
			context.newLine();
		}

		context.showText(stepProvider.getStepLoadMetsAsString(stepMap, stepIdx) + " "
				+ I18N.translate(StepAverage.class, "StepMeasurements.METs", this.getLocale()));

		context.newLine();

		final NIBPEvent event = stepProvider.getLatestNIBPEvent(stepMap, stepIdx, eventList);
		// Without an NIBP event the BP row is left blank.
		if (event != null) {
			context.showText(event.getBPDisplayString(false) + " "
					+ I18N.translate(StepAverage.class, "StepMeasurements.BP.Unit", this.getLocale()));
		}

		context.endText();
	}

	private void drawStepAverageCurves(final IGraphicsContext context, final ReportData reportData, final int stepIdx)
			throws IOException {
		final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

		// Splits the recording's lead configuration into two columns, using the lead order from
		// the report config.
		final LeadSetLayout twoColumnLayout = LeadSetLayouts.layoutByColumnCount(
				reportData.getRecordingData().getLeadConfiguration(),
				reportData.getReportConfig().getLeadOrder(), 2);

		final List<ISignal> leftColumn = twoColumnLayout.getSignalsForColumn(0);
		final List<ISignal> rightColumn = twoColumnLayout.getSignalsForColumn(1);

		// Every row gets an equal share of the height minus 10, based on the left column's lead
		// count. For example, a height of 170 with 6 leads gives 26.67 per row. The right column
		// reuses this value, so rows line up across both columns.
		final float leadSectionHeight = (getHeight() - 10) / leftColumn.size();

		ExerciseReference preStressReference = null;

		IImmutableSampleList2D references = null;
		// Reference curves are loaded only when the config enables them and the reference map
		// holds a non-null pre-stress entry. Otherwise references stays null and no reference is
		// drawn.
		if (getConfig().isShowExerciseReferenceCurve()) {
			if (recordingData.getReferenceMap().containsKey(EExerciseReferenceType.PreStressReference)) {
				preStressReference = recordingData.getReferenceMap().get(EExerciseReferenceType.PreStressReference);
				if (preStressReference != null) {
					references = preStressReference.getAverageSampleList();
				}
			}
		}

		// Lead config
		final RhythmConfig config = new RhythmConfig(stepAverageConfig.getScale(), 4);
		// The lead config and the reference config use the same scale and J point. The reference
		// config differs only in its line colour.
		config.setJPointTimeInMs(provider.getLastJPoint(recordingData.getEventList()).getValue());

		// Reference config
		final RhythmConfig refConfig = new RhythmConfig(stepAverageConfig.getScale(), 4);
		refConfig.setJPointTimeInMs(provider.getLastJPoint(recordingData.getEventList()).getValue());
		refConfig.setLineColor(getConfig().getExerciseReferenceColor());

		// Calculate and draw average lead
		final IImmutableMeasurementSet measurementData = stepProvider.getStepMeasurements(recordingData.getStepMap(),
				stepIdx);

		final IImmutableSampleList2D averages = stepProvider.getStepAverages(recordingData.getStepMap(), stepIdx);

		// One vertical limit is computed from the step averages alone. Reference curves are drawn
		// against that same range, so both curves share a common amplitude scale.
		final Limit limit = getLimit(averages);

		// The center of row i is height - 5 - (i·h + h/2). With h = 26.67, row 0 centers at height
		// - 18.33. The reference is drawn before the current average, so the average lies on top.
		// The ST values sit 24 to the right and 8 above the row center.
		for (int i = 0; i < leftColumn.size(); i++) {
			// Draw reference curves
			if (references != null) {
				drawLeadWithLabelAndMarkers(context, EMarker.matchNone(), references.getSampleList(leftColumn.get(i)),
						limit.getLower(), limit.getUpper(), 0,
						getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2), refConfig);
			}

			// Draw current lead
			drawLeadWithLabelAndMarkers(context, ExerciseAverageGrid.EXERCISE_AVERAGE_MARKER,
					averages.getSampleList(leftColumn.get(i)), limit.getLower(), limit.getUpper(), 0,
					getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2), config);

			// ST Values
			drawSTValues(context, 24, getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2) + 8,
					provider.getLastJPoint(recordingData.getEventList()), leftColumn.get(i), measurementData);
		}

		// The right column repeats the left-column steps, offset by half the component width. Its
		// row count comes from the right column, but its row height comes from the left column.
		for (int i = 0; i < rightColumn.size(); i++) {
			// Draw reference curves
			if (references != null) {
				drawLeadWithLabelAndMarkers(context, EMarker.matchNone(),
						references.getSampleList(rightColumn.get(i)), limit.getLower(), limit.getUpper(), getWidth() / 2,
						getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2), refConfig);
			}

			// Draw current lead
			drawLeadWithLabelAndMarkers(context, ExerciseAverageGrid.EXERCISE_AVERAGE_MARKER,
					averages.getSampleList(rightColumn.get(i)), limit.getLower(), limit.getUpper(), getWidth() / 2,
					getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2), config);

			// ST Values
			drawSTValues(context, getWidth() / 2 + 24, getHeight() - 5 - ((i * leadSectionHeight) + leadSectionHeight / 2) + 8,
					provider.getLastJPoint(recordingData.getEventList()), rightColumn.get(i), measurementData);
		}
	}

}
