/*
 * Computes the total recording duration at milli resolution by handing every exercise step type to
 * the shared getDuration.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.util.SortedMap;

public final class RecordingDurationCalculator extends AbstractPhaseDurationCalculator {

	public Measurement createMeasurement(final IEventList eventList,
			final SortedMap<Integer, ExerciseStep> stepMap) {
		// Passing EExerciseStepType.values() excludes no step type, so any constant added to that
		// enum is counted here without a code change.
		return new Measurement(ENumericSignal.ERGO_DURATION_RECORDING, EResolution.MILLI,
				getDuration(stepMap, eventList, EExerciseStepType.values()));
	}
}
