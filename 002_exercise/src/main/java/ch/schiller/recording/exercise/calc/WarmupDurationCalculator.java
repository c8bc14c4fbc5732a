package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.util.SortedMap;

/**
 * Computes the warm-up phase duration at milli resolution by handing only the WarmUp step type to
 * the shared getDuration.
 */
public final class WarmupDurationCalculator extends AbstractPhaseDurationCalculator {

	public Measurement createMeasurement(final IEventList eventList,
			final SortedMap<Integer, ExerciseStep> stepMap) {
		// Only WarmUp steps are selected, so work and recover time are not included in this value.
		return new Measurement(ENumericSignal.ERGO_DURATION_WARMUP, EResolution.MILLI, getDuration(stepMap,
				eventList,
				EExerciseStepType.WarmUp));
	}
}
