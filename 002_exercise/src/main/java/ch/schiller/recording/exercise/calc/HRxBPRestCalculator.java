package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Optional;
import java.util.SortedMap;

/**
 * Calculates the EXER_HRXBP_REST measurement.
 * <p>
 * If restNIBPEvent event contains a systolic != 9999, EXER_HRXBP_REST is {@code systolic * hr}, where hr is the hr in that step.
 */
public final class HRxBPRestCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.EXER_HRXBP_REST;

    /**
     * Creates measurement EXER_HRXBP_REST. See more information in javadoc of class.
     *
     * @param eventList Event list of the recording.
     * @param stepMap   Step map obtained from getStepInfoList.
     * @return the measurement which can be empty if given step map does not contain information to calculate this
     * measurement.
     */
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        // The rest event comes from BPRestCalculator; everything after this mirrors
        // HRxBPMaxCalculator.
        NIBPEvent restBPEvent = new BPRestCalculator().findRestNIBPEvent(eventList, stepMap);

        // A missing event and a systolic of -1 or 9999 all yield no measurement.
        if (restBPEvent == null || restBPEvent.getSystolic() == -1 || restBPEvent.getSystolic() == 9999) {
            return Optional.empty();
        }

        // Step of rest nibp
        int stepIdxOfMaxBPEvent = new StepDataProvider().findStepIndexForTime(stepMap, restBPEvent.getTimestamp());
        // The step map is keyed by time, so the index of the step holding the rest event is turned
        // into that step's key.
        int timeKey = new StepDataProvider().convertStepIndexToTimeKey(stepMap, stepIdxOfMaxBPEvent);

        // Measurement of step
        Measurement hrOfStep = null;

        // Without an HR value in that step, hrOfStep stays null and the result is empty.
        if (stepMap.get(timeKey).getMeasurementMap().containsMeasurementFor(ENumericSignal.HR)) {
            hrOfStep = stepMap.get(timeKey).getMeasurementMap().get(ENumericSignal.HR);
        }

        if (hrOfStep == null) {
            return Optional.empty();
        }

        // Raw values are multiplied as stored, e.g. systolic 120 and HR 70 give 8400 at resolution
        // NONE.
        int value = (restBPEvent.getSystolic() * hrOfStep.getValue());
        return Optional.of(new Measurement(SIGNAL, EResolution.NONE, value));
    }
}
