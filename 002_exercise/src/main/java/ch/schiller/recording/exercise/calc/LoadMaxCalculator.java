package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Optional;
import java.util.SortedMap;

/**
 * Calculator for ERGO_LOAD_MAX measurement.
 */
public final class LoadMaxCalculator {

    /** The signal. **/
    public static final ISignal SIGNAL = ENumericSignal.ERGO_LOAD_MAX;

    /** Step data provider **/
    private final StepDataProvider provider = new StepDataProvider();

    /**
     * Creates measurement ERGO_LOAD_MAX. See more information in javadoc of class.
     *
     * @param eventList event list of the recording, must not be {@code null}.
     * @param stepMap   step map of the recording, must not be {@code null}.
     * @return ERGO_LOAD_MAX. The measurement is not present if load max cannot be found.
     */
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        // A step may contain both ERGO_LOAD_MAX and ERGO_LOAD. ERGO_LOAD_MAX is used first and ERGO_LOAD only if
        // there is no ERGO_LOAD_MAX.
        int maxLoad = -1;

        // Find max load in work steps
        for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {
            // Step types come from the event list by index, so the event list and the step map
            // must order steps the same way.
            EExerciseStepType type = provider.getStepType(eventList, stepIdx);

            // Only work steps count; recover and rest steps never affect the maximum load.
            if (type == EExerciseStepType.Work) {
                ExerciseStep step = stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx));
                // Each work step contributes one value, so a step's ERGO_LOAD never competes with
                // its own ERGO_LOAD_MAX.
                if (step.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_LOAD_MAX)) {
                    maxLoad = Math.max(maxLoad, step.getMeasurementMap().get(ENumericSignal.ERGO_LOAD_MAX).getValue());
                } else if (step.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_LOAD)) {
                    maxLoad = Math.max(maxLoad, step.getMeasurementMap().get(ENumericSignal.ERGO_LOAD).getValue());
                }
            }
        }

        // Still -1 when no work step carried either load signal.
        if (maxLoad == -1) {
            return Optional.empty();
        }

        // Step values are copied as stored and labelled CENTI, so they must already be in CENTI;
        // e.g. a stored 15000 reads as 150.00.
        return Optional.of(new Measurement(SIGNAL, EResolution.CENTI, maxLoad));
    }
}
