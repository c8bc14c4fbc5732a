/*
 * Estimates the load at a given target heart rate by linear interpolation between two work steps,
 * one below and one at or above that rate. The result is reported under the signal passed to the
 * constructor.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

public class AbstractPWCCalculator {

    private final StepDataProvider provider = new StepDataProvider();
    /**
     * Target heart rate the interpolation solves for; it is compared with the HR measurement of
     * each step.
     */
    private final int heartrate;
    private final ISignal signal;

    public AbstractPWCCalculator(int heartrate, ISignal signal) {
        this.heartrate = heartrate;
        this.signal = signal;
    }

    /**
     * Walks the steps in key order, using only work steps that have an HR value. lowerHrStep ends
     * as the last step before the target was exceeded, or a step that matches it exactly.
     * higherHrStep is the first step that reaches or exceeds the target. For a target of 130 with
     * steps at 110 bpm/100 load, 125/125 and 140/150, lower is 125/125 and higher is 140/150. That
     * gives pwc = 125 + 25*5/15 ≈ 133.33, stored as 1333 at DECI resolution.
     */
    public final Optional<Measurement> createMeasurement(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap) {
        boolean pwcBreached = false;
        ExerciseStep lowerHrStep = null;
        ExerciseStep higherHrStep = null;

        for (Map.Entry<Integer, ExerciseStep> entry : stepMap.entrySet()) {
            int stepIdx = provider.convertTimeKeyToStepIndex(stepMap, entry.getKey());

            if (provider.getStepType(eventList, stepIdx) != EExerciseStepType.Work ||
                    !entry.getValue().getMeasurementMap().containsMeasurementFor(ENumericSignal.HR))
                continue;

            int stepHr = entry.getValue().getMeasurementMap().get(ENumericSignal.HR).getValue();
            int currentDiffToPWC = heartrate - stepHr;

            // Once one step exceeds the target, the flag stays set for all later steps.
            pwcBreached = pwcBreached || currentDiffToPWC < 0;

            if (!pwcBreached || currentDiffToPWC == 0)
                lowerHrStep = entry.getValue();

            if (!pwcBreached && currentDiffToPWC != 0)
                continue;

            if (higherHrStep != null)
                continue;

            higherHrStep = entry.getValue();
        }

        // Empty when no work step reached the target, or when the first qualifying work step
        // already exceeded it, since there is then nothing to interpolate between.
        if (lowerHrStep == null || higherHrStep == null)
            return Optional.empty();

        if (!lowerHrStep.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_LOAD) ||
                !higherHrStep.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_LOAD))
            return Optional.empty();

        int hr1 = lowerHrStep.getMeasurementMap().get(ENumericSignal.HR).getValue();
        int hr2 = higherHrStep.getMeasurementMap().get(ENumericSignal.HR).getValue();

        double load1 = lowerHrStep.getMeasurementMap().get(ENumericSignal.ERGO_LOAD).convert(EResolution.NONE).getValue();
        double load2 = higherHrStep.getMeasurementMap().get(ENumericSignal.ERGO_LOAD).convert(EResolution.NONE).getValue();

        // When both steps have the same HR, as when a step matches the target exactly, the divisor
        // becomes 1 to avoid dividing by zero.
        double pwc = load1 + ((load2 - load1) * (heartrate - hr1) / ((hr2 - hr1 == 0) ? 1 : (hr2 - hr1)));

        return Optional.of(new Measurement(this.signal, EResolution.DECI, (int)Math.round(pwc * 10.0)));
    }
}
