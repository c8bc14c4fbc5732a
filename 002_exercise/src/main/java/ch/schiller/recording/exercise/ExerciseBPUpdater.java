/*
 * Applies a user edit of one blood-pressure event and recomputes the derived measurements. accept
 * runs four steps in a fixed order. updateBP replaces the event in eventList. The rest and max
 * calculators then read that new list and store systolic/diastolic pairs into globalMeasurements.
 * ExerciseHRxBPUpdater reads those stored systolic values to rebuild the HR×BP products. Running
 * the steps in a different order would compute from the stale event list or stale pressures. All
 * three properties are replaced with new immutable copies rather than mutated.
 */
package ch.schiller.recording.exercise;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.calc.BPMaxCalculator;
import ch.schiller.recording.exercise.calc.BPRestCalculator;

import java.util.Optional;
import java.util.SortedMap;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExerciseBPUpdater implements BiConsumer<NIBPEvent, Pair<Integer, Integer>> {

    private final ObjectProperty<IEventList> eventList;
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;
    private final ObjectProperty<IImmutableMeasurementSet> globalMeasurements;


    public ExerciseBPUpdater(ObjectProperty<IEventList> eventList,
                             ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap,
                             ObjectProperty<IImmutableMeasurementSet> globalMeasurements) {
        this.eventList = eventList;
        this.stepMap = stepMap;
        this.globalMeasurements = globalMeasurements;
    }

    @Override
    public void accept(@Nonnull NIBPEvent event, @Nullable Pair<Integer, Integer> bpValuePair) {
        updateBP(event, bpValuePair);
        updateRestingBP();
        updateMaxBP();
        new ExerciseHRxBPUpdater(globalMeasurements).update();
    }

    /**
     * Passing a null pair, or a pair with both halves null, only deletes the event, which clears
     * that reading.
     */
    private void updateBP(NIBPEvent nibpEvent, Pair<Integer, Integer> bpValuePair) {
        // remove the old event
        IMutableEventList newEventList = eventList.get().cloneMutable();
        newEventList.remove(nibpEvent);

        // create a new BPEvent if a value is given
        if (bpValuePair != null && !(bpValuePair.getKey() == null && bpValuePair.getValue() == null)) {
            // The new event is always MANUAL_NIBP, whatever type the old one had. It keeps the old
            // timestamp and heart rate. A missing half becomes -1, and the middle value is always
            // -1. For example, pair (120, null) gives 120, -1, -1.
            NIBPEvent newNIBPEvent = new NIBPEvent(EEventType.MANUAL_NIBP, nibpEvent.getTimestamp(),
                    bpValuePair.getKey() == null ? -1 : bpValuePair.getKey(), -1,
                    bpValuePair.getValue() == null ? -1 : bpValuePair.getValue(), nibpEvent.getHeartrate(), null);
            newEventList.add(newNIBPEvent);
        }
        eventList.set(newEventList.cloneImmutable());
    }

    private void updateRestingBP() {
        storeBloodPressure(new BPRestCalculator().createMeasurements(eventList.get(), stepMap.get()),
                ENumericSignal.EXER_BPSYS_REST, ENumericSignal.EXER_BPDIA_REST);
    }

    private void updateMaxBP() {
        storeBloodPressure(new BPMaxCalculator().createMeasurements(eventList.get(), stepMap.get()),
                ENumericSignal.EXER_BPSYS_MAX, ENumericSignal.EXER_BPDIA_MAX);
    }

    private void storeBloodPressure(Pair<Optional<Measurement>, Optional<Measurement>> measurements,
                                    ISignal systolicSignal, ISignal diastolicSignal) {
        // Starts from an empty set when none exists yet, so cloneWritable has something to copy.
        if (globalMeasurements.get() == null) {
            globalMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        }
        IMutableMeasurementSet newMeasurements = globalMeasurements.get().cloneWritable();
        // Both signals are removed first, so an empty Optional from the calculator clears a stale
        // value instead of leaving it in place.
        newMeasurements.remove(systolicSignal);
        newMeasurements.remove(diastolicSignal);
        measurements.getKey().ifPresent(meas -> newMeasurements.put(meas));
        measurements.getValue().ifPresent(meas -> newMeasurements.put(meas));
        globalMeasurements.set(newMeasurements.cloneReadOnly());
    }
}
