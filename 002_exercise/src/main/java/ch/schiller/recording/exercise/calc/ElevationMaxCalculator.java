/*
 * Scans the work steps for the highest elevation and reports it as the maximum elevation.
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

/**
 * Special calculator that works for treadmill ECGs only.
 */
public final class ElevationMaxCalculator {

    private final StepDataProvider provider = new StepDataProvider();

    public Optional<Measurement> createMeasurement(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap){

        int maxElevation = -1;

        for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {

            // Step types come from the event list by index, so only work steps are considered.
            EExerciseStepType type = this.provider.getStepType(eventList, stepIdx);
            if (type != EExerciseStepType.Work)
                continue;

            // The step index is mapped back to its time key because stepMap is keyed by time, not
            // by index.
            IImmutableMeasurementSet measurements = stepMap.get(this.provider.convertStepIndexToTimeKey(stepMap,stepIdx)).getMeasurementMap();

            Measurement eMeas = measurements.get(ENumericSignal.ERGO_ELEVATION);
            // A work step without elevation counts as -1. If no work step has one, the maximum
            // stays -1 and the result is empty.
            int elevation = eMeas == null ? -1 : eMeas.getValue();
            maxElevation = Math.max(maxElevation, elevation);
        }

        if(maxElevation == -1)
            return Optional.empty();

        // The raw step value is passed on unchanged, with CENTI resolution attached.
        return Optional.of(new Measurement(ENumericSignal.ERGO_ELEVATION_MAX, EResolution.CENTI, maxElevation));
    }
}
