package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;

import java.util.Optional;
import java.util.SortedMap;

/**
 * Creates an EXER_HR_MAX measurement, which is the highest HR measurement in a work or recover step.
 */
public final class HrMaxCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.EXER_HR_MAX;

    /**
     * Creates measurement EXER_HR_MAX. See more information in javadoc of class.
     *
     * @param eventList Event list of the recording.
     * @param stepMap   Step map obtained from getStepInfoList.
     * @return the measurement which can be empty if given step map does not contain information to calculate this
     * measurement.
     */
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        // -1 marks that no HR has been seen; any HR above it replaces it.
        int maxHr = -1;

        for (Event event : eventList.getEvents(EEventType.START_SUBRECORD)) {
            // Every START_SUBRECORD event is cast, so the list must hold only
            // StartExerciseSubrecordEvent under this type or a ClassCastException follows.
            StartExerciseSubrecordEvent sese = (StartExerciseSubrecordEvent) event;

            if (sese.getStepType() == EExerciseStepType.Work || sese.getStepType() == EExerciseStepType.Recover) {

                // The step is looked up by the subrecord's start timestamp, so the step map keys
                // must equal these timestamps.
                ExerciseStep workOrRecoverStep = stepMap.get(sese.getTimestamp());
                Measurement hrMeasurement = workOrRecoverStep.getMeasurementMap().get(ENumericSignal.HR);

                // Steps without HR are skipped; the strict comparison keeps the first of equal
                // maxima.
                if (hrMeasurement != null && hrMeasurement.getValue() > maxHr) {
                    maxHr = hrMeasurement.getValue();
                }
            }
        }

        // Still -1 when no work or recover step carried an HR value.
        if (maxHr == -1) {
            return Optional.empty();
        }

        return Optional.of(new Measurement(SIGNAL, EResolution.NONE, maxHr));
    }
}
