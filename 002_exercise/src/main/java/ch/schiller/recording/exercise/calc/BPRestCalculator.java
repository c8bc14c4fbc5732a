/*
 * Reports resting blood pressure from the latest NIBP event in the pre-phase steps. It searches
 * the pre-phase steps from last to first and stops at the first step that has a reading.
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

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;

public final class BPRestCalculator {

    private final StepDataProvider provider = new StepDataProvider();

    public Pair<Optional<Measurement>, Optional<Measurement>> createMeasurements(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap) {

        NIBPEvent nibpEvent = findRestNIBPEvent(eventList, stepMap);

        Optional<Measurement> systolic = Optional.empty();
        Optional<Measurement> diastolic = Optional.empty();

        // Values of 9999 and -1 are rejected for each pressure on its own, so one can be present
        // without the other.
        if(nibpEvent != null && nibpEvent.getSystolic() != 9999 && nibpEvent.getSystolic() != -1)
            systolic = Optional.of(new Measurement(ENumericSignal.EXER_BPSYS_REST, EResolution.NONE, nibpEvent.getSystolic()));

        if(nibpEvent != null && nibpEvent.getDiastolic() != 9999 && nibpEvent.getDiastolic() != -1)
            diastolic = Optional.of(new Measurement(ENumericSignal.EXER_BPDIA_REST, EResolution.NONE, nibpEvent.getDiastolic()));

        return Pair.of(systolic,diastolic);
    }

    NIBPEvent findRestNIBPEvent(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap){

        List<Integer> prePhaseIndices = provider.getPrePhaseStepIndices(eventList);
        // Reversal happens in place on the provider's list, so the loop visits its indices from
        // last to first; with ascending indices, the step closest to the end of the pre-phase
        // wins.
        Collections.reverse(prePhaseIndices);
        NIBPEvent nibpEvent = null;

        // With no pre-phase steps, or no reading in any of them, the loop leaves the event null
        // and both results stay empty.
        for (int preIndex: prePhaseIndices){
            nibpEvent = provider.getLatestNIBPEvent(stepMap, preIndex, eventList);

            if(nibpEvent != null)
                break;
        }

        return nibpEvent;
    }
}
