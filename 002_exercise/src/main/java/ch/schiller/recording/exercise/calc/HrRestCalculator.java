package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;

/**
 * Calculates the EXER_HR_REST measurement.
 */
public final class HrRestCalculator {

    /**
     * Step data provider
     */
    private final StepDataProvider provider = new StepDataProvider();

    /**
     * Creates measurement EXER_HR_REST. See more information in javadoc of class.
     *
     * @param eventList Event list of the recording.
     * @param stepMap   Step map obtained from getStepInfoList.
     * @return EXER_HR_REST. The measurement is not present if HR can not be found.
     */
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        // Rest HR is the HR of the last supine, sitting or standing step that has an HR value; the
        // three types count alike.
        Integer hr = getLastHeartrate(eventList, stepMap, EExerciseStepType.Supine, EExerciseStepType.Sitting, EExerciseStepType.Standing);

        if (hr == null) {
            return Optional.empty();
        }

        return Optional.of(new Measurement(ENumericSignal.EXER_HR_REST, EResolution.NONE, hr));
    }

    /**
     * @param eventList event list of the recording, must not be {@code null}.
     * @param stepMap   complete step map, must not be {@code null}.
     * @param types     Types of steps that will be looked for in the given step map, must not be {@code null}.
     * @return The HR which can be {@code null}.
     */
    private Integer getLastHeartrate(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap,
        EExerciseStepType... types) {
        // The list is used only for contains on the requested step types.
        List<EExerciseStepType> typeList = Arrays.asList(types);

        // Get last step of selected step type
        for (int stepIdx = stepMap.size() - 1; stepIdx >= 0; stepIdx--) {
            // Step types come from the event list by index while measurements come from the step
            // map, so both must order steps the same way.
            EExerciseStepType type = provider.getStepType(eventList, stepIdx);

            // A matching step without HR does not end the search; the loop moves on to earlier
            // steps.
            if (typeList.contains(type)) {
                // Found a step of a selected type.
                IImmutableMeasurementSet measurements =
                    stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx)).getMeasurementMap();

                Measurement hrMeas = measurements.get(ENumericSignal.HR);

                if (hrMeas != null) {
                    return hrMeas.getValue();
                }
            }
        }

        // Reached when no step of the given types carries HR, including for an empty step map.
        return null;
    }
}
