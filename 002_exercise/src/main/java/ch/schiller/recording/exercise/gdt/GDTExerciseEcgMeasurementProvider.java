/*
 * Supplies GDT measurement data for exercise ECG and ergospirometry recordings. It reads the
 * exercise type and protocol from the record-config event and turns any abort-criteria description
 * into plain text. These values and the report's measurement map are handed to
 * GDTExerciseEcgMeasurements, which does all the formatting.
 */
package ch.schiller.recording.exercise.gdt;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseRecordConfigEvent;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.gdt.message.formatter.IGDTRecordingMeasurements;

import java.util.EnumSet;
import java.util.Set;

public class GDTExerciseEcgMeasurementProvider implements
		IGDTMeasurementProvider<IExerciseEcgReportModel> {

	public Set<ERecordingType> getRecordingTypes() {
		return EnumSet.of(ERecordingType.ExerciseECG, ERecordingType.ErgoSpirometry);
	}

	@Override
	public IGDTRecordingMeasurements getRecordingMeasurements(final IExerciseEcgReportModel exerciseData) {
		// These defaults hold when the events are absent. An Undefined type and null strings are
		// later printed as "--" in the table or left out of the GDT fields.
		EExerciseType exerciseType = EExerciseType.Undefined;
		String exerciseProtocol = null;
		String breakreason = null;

		// The cast relies on getSingleEvent returning an ExerciseRecordConfigEvent for this event
		// type; a null result is handled below.
		final ExerciseRecordConfigEvent event =
				(ExerciseRecordConfigEvent) exerciseData.getEventList().getSingleEvent(
						EEventType.EXERCISE_RECORD_CONFIG);
		if (event != null) {
			exerciseType = event.getExerciseType();
			exerciseProtocol = event.getProtocol();
		}
		final AbortCriteriaEvent abortEvent =
				(AbortCriteriaEvent) exerciseData.getEventList().getSingleEvent(EEventType.ABORT_CRITERIA);
		// Both the event and its description must be non-null; otherwise the break reason stays
		// null.
		if (abortEvent != null && abortEvent.getDescription() != null) {
			// The description goes through TextBlockDocument so that only its plain text reaches
			// the GDT output.
			final TextBlockDocument document = new TextBlockDocument();
			document.setText(abortEvent.getDescription());
			breakreason = document.getPlainText();
		}

		return new GDTExerciseEcgMeasurements(exerciseType, exerciseProtocol, exerciseData
				.getMeasurementMap(), breakreason);
	}
}
