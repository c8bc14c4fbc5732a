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
 * Calculates the EXER_HRXBP_MAX measurement.
 * <p>
 * If nibpMax event contains a systolic != 9999, EXER_HRXBP_MAX is {@code systolic * hr}, where hr is the hr in that
 * step.
 */
public final class HRxBPMaxCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.EXER_HRXBP_MAX;

    /**
     * Creates measurement EXER_HRXBP_MAX. See more information in javadoc of class.
     *
     * @param eventList Event list of the recording.
     * @param stepMap   Step map obtained from getStepInfoList.
     * @return the measurement which can be empty if given step map does not contain information to calculate this
     * measurement.
     */
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        NIBPEvent maxBPEvent = new BPMaxCalculator().findMaxBPEvent(eventList, stepMap);
        // A missing event and a systolic of -1 or 9999 all end the calculation with no
        // measurement.
        if (maxBPEvent == null || maxBPEvent.getSystolic() == -1 || maxBPEvent.getSystolic() == 9999) {
            return Optional.empty();
        }

        // Step of maximum nibp
        int stepIdxOfMaxBPEvent = new StepDataProvider().findStepIndexForTime(stepMap, maxBPEvent.getTimestamp());
        // The step map is keyed by time rather than by position, so the step index found for the
        // event is turned into that step's time key.
        int timeKey = new StepDataProvider().convertStepIndexToTimeKey(stepMap, stepIdxOfMaxBPEvent);

        // Measurement of step
        Measurement hrOfStep = null;

        // HR is read only when the step's measurement set holds it; otherwise hrOfStep stays null
        // and the result is empty.
        if (stepMap.get(timeKey).getMeasurementMap().containsMeasurementFor(ENumericSignal.HR)) {
            hrOfStep = stepMap.get(timeKey).getMeasurementMap().get(ENumericSignal.HR);
        }

        if (hrOfStep == null) {
            return Optional.empty();
        }

        // Raw values are multiplied without resolution conversion, e.g. systolic 180 and HR 150
        // give 27000 at resolution NONE.
        int value = (maxBPEvent.getSystolic() * hrOfStep.getValue());
        return Optional.of(new Measurement(ENumericSignal.EXER_HRXBP_MAX, EResolution.NONE, value));
    }
}
