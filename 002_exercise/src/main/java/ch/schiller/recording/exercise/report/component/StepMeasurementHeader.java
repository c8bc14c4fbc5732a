/*
 * Prints the measurement table for one step in four text blocks anchored at the component origin.
 * The first label block and its right-aligned value block cover phase, load, HR, optional SpO2 and
 * Borg. The second pair, 30 units to the right, covers optional absolute time, METs, BP, optional
 * lactate and VES. Rows are placed only by counting newLine calls at a leading of 9.6. Each value
 * block must therefore test the same config flags in the same order as its label block, or values
 * will slip onto the wrong labels.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.SortedMap;

/**
 * Prints a step measurement beginning from a specified X & Y position.
 *
 */
public final class StepMeasurementHeader extends AbstractReportComponent {

	/**
	 * Exercise step data provider.
	 */
	private final StepDataProvider provider;

	/**
	 * Step index to print.
	 */
	private final int stepIdx;

	/**
	 * Specifies if a single step is printed, ignoring other information and leaving space for
	 * additional information.
	 */
	private final boolean isSingleStepPrint;

	public StepMeasurementHeader(final ReportConfig reportConfig, final int stepIdx, final boolean isSingleStepPrint) {
		super(reportConfig, 105, 150, 60, 30);
		this.provider = new StepDataProvider(reportConfig.getLocale());
		this.stepIdx = stepIdx;
		this.isSingleStepPrint = isSingleStepPrint;
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

		// Measurement data
		final SortedMap<Integer, ExerciseStep> stepMap = recordingData.getStepMap();

		// Build Title of steps
		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(getAbsX(), getAbsY());
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.BOLD, 12);
		context.newLineAtOffset(0, 30);
		// In single-step mode the last flag passed to getStepName is false.
		context.showText(provider.getStepName(recordingData.getEventList(), stepMap, stepIdx, !isSingleStepPrint));

		context.setFont(IGraphicsContext.EFontType.BOLD, 8);
		// The first newLine moves below the 12-point title and the second leaves a blank row
		// before the first label.
		context.newLine();
		context.newLine();
		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Phase", this.getLocale()));
		context.newLine();
		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Load", this.getLocale()));
		context.newLine();
		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.HR", this.getLocale()));

		if (getConfig().isShowSpO2()) {
			context.newLine();
			context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.SpO2", this.getLocale()));
		}

		context.newLine();
		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Borg", this.getLocale()));
		context.endText();

		// Build measurement values
		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(getAbsX(), getAbsY());
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		// The values start 25 units right of the labels. The two newLines match the title row and
		// the gap in the label block, so the phase value lands on the phase label's row.
		context.newLineAtOffset(25, 30);
		context.newLine();
		context.newLine();
		context.showText(provider.getPhaseTime(stepMap, stepIdx, recordingData.getEventList()) + " "
				+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Phase.Unit", this.getLocale()),
				EReportAlign.RIGHT);
		context.newLine();
		context.showText(provider.getStepLoadWattAsString(stepMap, stepIdx) + " "
				+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Load.Unit", this.getLocale()),
				EReportAlign.RIGHT);
		context.newLine();
		// The measurement set is fetched again for each row that needs it.
		context.showText(
				provider.getHeartRateAsString(provider.getStepMeasurements(stepMap, stepIdx)) + " "
						+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.HR.Unit", this.getLocale()),
				EReportAlign.RIGHT);

		// Uses the same flag as the SpO2 label above, which keeps the Borg value aligned with its
		// label.
		if (getConfig().isShowSpO2()) {
			context.newLine();
			context.showText(
					provider.getSPO2asString(provider.getStepMeasurements(stepMap, stepIdx)) + " "
							+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.SpO2.Unit", this.getLocale()),
					EReportAlign.RIGHT);
		}

		context.newLine();
		context.showText(provider.getBorgAsString(stepMap, stepIdx, recordingData.getEventList()), EReportAlign.RIGHT);
		context.endText();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		// The second label block starts 30 units right of the first. It also skips the title row
		// and the gap, so its rows sit beside the phase, load and HR rows.
		context.setTextMatrix(getAbsX() + 30, getAbsY());
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.BOLD, 8);
		context.newLineAtOffset(0, 30);
		context.newLine();
		context.newLine();
		if(getConfig().isShowExerciseAbsoluteTime()) {
			context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Time", this.getLocale()));
			context.newLine();
		}

		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.METs", this.getLocale()));

		context.newLine();
		context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.BP", this.getLocale()));

		if (getConfig().isShowLactate()) {
			context.newLine();
			context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Lactate", this.getLocale()));
		}

		if (getConfig().isShowVES()) {
			context.newLine();
			context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.VES", this.getLocale()));
		}
		context.endText();

		// Build measurement values
		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(getAbsX() + 30, getAbsY());
		context.setLeading(9.6f);

		context.setFont(IGraphicsContext.EFontType.PLAIN, 12);
		context.newLineAtOffset(25, 30);

		// The "step n of m" header goes on the title row in the same 12-point size as the step
		// name. It is left out when a single step is printed.
		if (!isSingleStepPrint) {
			context.showText(I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Header", this.getLocale(),
					stepIdx + 1, stepMap.size()), EReportAlign.RIGHT);
		}

		// The font drops back to 8 points before the two newLines, so later rows use the same
		// spacing as the label block.
		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		context.newLine();
		context.newLine();
		if(getConfig().isShowExerciseAbsoluteTime()) {
			context.showText(provider.getStepEndTimeAsString(stepMap, stepIdx, recordingData.getEventList()) + " "
					+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Time.Unit", this.getLocale()),
					EReportAlign.RIGHT);
			context.newLine();
		}

		context.showText(provider.getStepLoadMetsAsString(stepMap, stepIdx), EReportAlign.RIGHT);

		context.newLine();

		final NIBPEvent event = provider.getLatestNIBPEvent(stepMap, stepIdx, recordingData.getEventList());
		// A missing NIBP event prints "--" followed by the unit, so the BP row never appears
		// empty.
		context.showText((event == null ? "--" : event.getBPDisplayString(false)) + " "
				+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.BP.Unit", this.getLocale())
				, EReportAlign.RIGHT);

		// Lactate and VES appear only when their flags are set, in the same order as their labels.
		if (getConfig().isShowLactate()) {
			context.newLine();
			context.showText(provider.getLactateAsString(stepMap, stepIdx, recordingData.getEventList()) + " "
					+ I18N.translate(StepMeasurementHeader.class, "StepMeasurements.Lactate.Unit", this.getLocale()), EReportAlign.RIGHT);
		}

		if (getConfig().isShowVES()) {
			context.newLine();
			// The VES count is printed without a unit suffix.
			context.showText(
					provider.getVESCountAsString(provider.getStepMeasurements(stepMap, stepIdx)), EReportAlign.RIGHT);
		}
		context.endText();
	}
}
