/*
 * Reports systolic and diastolic blood pressure from the latest NIBP event in the step of maximum
 * load. If that step has no reading and the step before it is a work step, that previous step is
 * searched instead.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Optional;
import java.util.SortedMap;

public final class BPMaxCalculator {

    private final StepDataProvider provider = new StepDataProvider();

    /**
     * Systolic and diastolic are checked separately, so a reading with one value of 9999 or -1
     * still yields the other. When no event is found, both sides of the pair are empty.
     */
    public Pair<Optional<Measurement>, Optional<Measurement>> createMeasurements(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap) {

        NIBPEvent nibpEvent = findMaxBPEvent(eventList, stepMap);

        Optional<Measurement> systolic = Optional.empty();
        Optional<Measurement> diastolic = Optional.empty();

        if(nibpEvent != null && nibpEvent.getSystolic() != 9999 && nibpEvent.getSystolic() != -1)
            systolic = Optional.of(new Measurement(ENumericSignal.EXER_BPSYS_MAX, EResolution.NONE, nibpEvent.getSystolic()));

        if(nibpEvent != null && nibpEvent.getDiastolic() != 9999 && nibpEvent.getDiastolic() != -1)
            diastolic = Optional.of(new Measurement(ENumericSignal.EXER_BPDIA_MAX, EResolution.NONE, nibpEvent.getDiastolic()));

        return Pair.of(systolic,diastolic);
    }

    NIBPEvent findMaxBPEvent(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap) {

        NIBPEvent nibpEvent = null;
        // Null when the provider finds no maximum load time; no event is then searched and the
        // result is null.
        Integer maxLoadTime = provider.getMaxLoadTime(stepMap, eventList);

        if(maxLoadTime != null){
            int maxLoadStepIdx = provider.findStepIndexForTime(stepMap, maxLoadTime);
            nibpEvent = provider.getLatestNIBPEvent(stepMap, maxLoadStepIdx, eventList);

            // The fallback only looks one step back and only if that step is a work step, so a
            // reading from any earlier step is not used.
            if(nibpEvent == null && provider.getWorkStepIndices(eventList).contains(maxLoadStepIdx-1))
                nibpEvent = provider.getLatestNIBPEvent(stepMap, maxLoadStepIdx-1, eventList);
        }

        return nibpEvent;
    }
}
