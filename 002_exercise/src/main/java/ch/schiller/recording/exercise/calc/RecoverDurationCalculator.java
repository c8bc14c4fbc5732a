/*
 * Computes the recover-phase duration at milli resolution by handing only the Recover step type to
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

public final class RecoverDurationCalculator extends AbstractPhaseDurationCalculator {

	public Measurement createMeasurement(final IEventList eventList,
			final SortedMap<Integer, ExerciseStep> stepMap) {
		// Only steps of type Recover are selected; every other phase is left to its own
		// calculator.
		return new Measurement(ENumericSignal.ERGO_DURATION_RECOVER, EResolution.MILLI, getDuration(stepMap,
				eventList,
				EExerciseStepType.Recover));
	}
}
