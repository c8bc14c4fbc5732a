package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.time.Duration;
import java.util.Optional;
import java.util.SortedMap;

/**
 * Calculator for ERGO_METS_MAX_INT.
 */
public final class MetsMaxCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.ERGO_METS_MAX_INT;

    /** Step data provider */
    private final StepDataProvider provider = new StepDataProvider();

    /**
     * Creates measurement ERGO_METS_MAX_INT. See more information in javadoc of class.
     *
     * @param eventList Event list of the recording, must not be {@code null}.
     * @param stepMap   Step map obtained from getStepInfoList, must not be {@code null}.
     * @return ERGO_METS_MAX_INT measurement. This measurement is not present if ERGO_METS_MAX_INT
     * cannot be found or calculated from the given step map.
     */
    @SuppressWarnings("null")
    public Optional<Measurement> createMeasurement(IEventList eventList,
        SortedMap<Integer, ExerciseStep> stepMap) {
        // Index of the last work step holding the highest ERGO_METS, or null if no work step has
        // any.
        Integer stepIdx = getIndexOfMaxMetsStep(eventList, stepMap);

        if (stepIdx == null) {
            return Optional.empty();
        }

        ExerciseStep step = stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx));

        if (step.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_METS) == false) {
            return Optional.empty();
        }

        Duration stepDuration = provider.getDuration(stepMap, stepIdx, eventList);

        // Only steps longer than 60,000 ms report their end-of-step METs directly; a step of
        // exactly one minute is interpolated.
        if (stepDuration.toMillis() > 60_000) {
            return Optional.of(
                new Measurement(SIGNAL, EResolution.CENTI, step.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue()));
        } else {
            // METs values are copied as stored and labelled CENTI, so step values must already be
            // in CENTI.
            int maxMetsAtEndOfStep = step.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue();

            // For the first step, the previous value is taken as 0, so interpolation starts from
            // zero.
            int maxMetsOfPrevStep = 0;

            if (stepIdx > 0) {
                ExerciseStep prevStep = stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx - 1));

                if (prevStep.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_METS)) {
                    maxMetsOfPrevStep = prevStep.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue();
                } else {
                    // Without METs in the previous step, there is nothing to interpolate from and
                    // the end-of-step value is used.
                    return Optional.of(new Measurement(SIGNAL, EResolution.CENTI,
                        step.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue()));
                }
            }

            // Interpolate between previous step and this step for steps not longer than one minute
            int interpolatedMets =
                (int) Math.round(maxMetsOfPrevStep + (stepDuration.toMillis() / 60_000d) * (maxMetsAtEndOfStep - maxMetsOfPrevStep));

            // E.g. previous 500, end 800 and a 30 s step give 500 + 0.5 * 300 = 650, i.e. 6.50
            // METs in CENTI.
            return Optional.of(new Measurement(SIGNAL, EResolution.CENTI, interpolatedMets));
        }
    }

    /**
     * Scans work steps only; with >= the last of equal maxima wins, so the latest step reaching
     * the peak is chosen.
     */
    private Integer getIndexOfMaxMetsStep(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap) {
        int maxMETs = -1;

        int maxMETsIndex = -1;

        // Find max mets
        for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {
            EExerciseStepType type = provider.getStepType(eventList, stepIdx);

            if (type == EExerciseStepType.Work) {
                ExerciseStep step = stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIdx));

                if (step.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_METS)) {
                    int stepMETs = step.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue();

                    if (stepMETs >= maxMETs) {
                        maxMETsIndex = stepIdx;
                        maxMETs = step.getMeasurementMap().get(ENumericSignal.ERGO_METS).getValue();
                    }
                }
            }
        }

        // -1 remains only when no work step held ERGO_METS.
        if (maxMETs != -1) {
            return maxMETsIndex;
        }

        return null;
    }
}
