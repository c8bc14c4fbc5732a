/*
 * Finds the highest ERGO_SPEED value among work steps and reports it as ERGO_SPEED_MAX at centi
 * resolution. Step types come from the event list through StepDataProvider. Values come from
 * stepMap, after each step index is converted into a time key.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Optional;
import java.util.SortedMap;

public final class SpeedMaxCalculator {

	private final StepDataProvider provider = new StepDataProvider();

	public Optional<Measurement> createMeasurement(final IEventList eventList,
			final SortedMap<Integer, ExerciseStep> stepMap) {

		// -1 marks "no speed found". A work step without ERGO_SPEED also contributes -1, so the
		// result stays empty unless at least one work step carries a value.
		int maxElevation = -1;
		// Steps are visited by position from 0 to size - 1, not by map key; the key is derived per
		// index below.
		for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {
			final EExerciseStepType type = provider.getStepType(eventList, stepIdx);
			if (type == EExerciseStepType.Work) {
				// The converted key must exist in stepMap. SortedMap.get returns null for an
				// absent key, and the getMeasurementMap call would then throw a
				// NullPointerException.
				final IImmutableMeasurementSet measurements =
						stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx)).getMeasurementMap();
				final Measurement eMeas = measurements.get(ENumericSignal.ERGO_SPEED);
				final int elevation = (eMeas == null) ? -1 : eMeas.getValue();
				maxElevation = Math.max(maxElevation, elevation);
			}
		}

		if (maxElevation == -1) {
			return Optional.empty();
		}

		// The raw value is passed on without conversion: a stored 650 is emitted as 650 at centi
		// resolution.
		return Optional.of(new Measurement(ENumericSignal.ERGO_SPEED_MAX, EResolution.CENTI,
				maxElevation));
	}
}
