/*
 * Recomputes heart-rate-derived values after the heart rate of one exercise step changes. accept
 * first writes the new rate into that step. It then recomputes the global resting HR, the maximum
 * HR with its relative value, and the PWC130/150/170 values with their weight-relative forms, and
 * finally hands the global set to ExerciseHRxBPUpdater. Each stage reads what the stage before it
 * wrote into the properties, so the order of calls matters. Every update clones the current set as
 * writable, edits the clone, and stores a read-only clone back into the property.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.recording.exercise.calc.HrMaxCalculator;
import ch.schiller.recording.exercise.calc.HrRelCalculator;
import ch.schiller.recording.exercise.calc.HrRestCalculator;
import ch.schiller.recording.exercise.calc.PWC130Calculator;
import ch.schiller.recording.exercise.calc.PWC130RelCalculator;
import ch.schiller.recording.exercise.calc.PWC150Calculator;
import ch.schiller.recording.exercise.calc.PWC150RelCalculator;
import ch.schiller.recording.exercise.calc.PWC170Calculator;
import ch.schiller.recording.exercise.calc.PWC170RelCalculator;

import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;

public class ExerciseHrUpdater implements BiConsumer<Integer, Integer> {
    private final ObjectProperty<IEventList> eventList;
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;
    private final ObjectProperty<IImmutableMeasurementSet> globalMeasurements;
    private final ObjectProperty<Integer> patientWeight;
    
    /**
     * Keeps the caller's properties rather than their values, so each call sees the current event
     * list, steps, global measurements and weight, and its writes replace the values inside those
     * same properties.
     */
    public ExerciseHrUpdater(final ObjectProperty<IEventList> eventList, 
                             final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap, 
                             final ObjectProperty<IImmutableMeasurementSet> globalMeasurements,
                             final ObjectProperty<Integer> patientWeight) {
        this.eventList = eventList;
        this.stepMap = stepMap;
        this.globalMeasurements = globalMeasurements;
        this.patientWeight = patientWeight;
    }
    
    @Override
    public void accept(Integer stepStartTime, Integer heartrate) {
        // update hr in current step, update global rest hr, update global hr, update global hr rel, update pwc, update pwc rel
        updateStepHr(stepStartTime, heartrate);
        // Runs after the step update because HrRestCalculator reads the step map that updateStepHr
        // has just replaced.
        updateGlobalPrephaseHrMeasurement();
        updateGlobalHrMeasurements();
        // PWC values depend on step heart rates, so they are recomputed on every HR change; the
        // weight-relative forms use patientWeight as it stands at call time.
        updatePWCAndPWCRelMeasurements();        
        // Runs last so it sees the global set with the resting, maximum and PWC values already
        // replaced.
        new ExerciseHRxBPUpdater(globalMeasurements).update();
    }

    /**
     * stepStartTime must be a key of the step map; otherwise currentStep is null and the clone
     * call throws NullPointerException. A null heartrate clears the step's HR instead of storing
     * one.
     */
    private void updateStepHr(int stepStartTime, Integer heartrate) {
        final ExerciseStep currentStep = stepMap.get().get(stepStartTime);
        final IMutableMeasurementSet newStepMeas = currentStep.getMeasurementMap().cloneWritable();
        if (heartrate == null) {
            newStepMeas.remove(ENumericSignal.HR);
        } else {
            newStepMeas.put(new Measurement(ENumericSignal.HR, EResolution.NONE, heartrate));
        }

        // A new step object is built instead of editing the old one; it gets the current step's
        // sample lists and the edited measurements as a read-only set.
        final ExerciseStep newStep = new ExerciseStep(currentStep.getRhythmSampleList(), currentStep.getAverageSampleList());
        newStep.setMeasurementMap(newStepMeas.cloneReadOnly());
        // The map is copied as well, and the copy replaces the property value, so the previous map
        // and step are not modified.
        final SortedMap<Integer, ExerciseStep> newStepMap = new TreeMap<>(stepMap.get());
        newStepMap.put(stepStartTime, newStep);
        stepMap.set(newStepMap);
    }

    private void updateGlobalPrephaseHrMeasurement() {
        // A missing global set starts as an empty read-only one, so the clone below has a source.
        if (globalMeasurements.get() == null) {
            globalMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        }
        final IMutableMeasurementSet newMeasurements = globalMeasurements.get().cloneWritable();
        final Optional<Measurement> meas = new HrRestCalculator().createMeasurement(eventList.get(), stepMap.get());
        if (meas.isPresent()) {
            newMeasurements.put(meas.get());
        } else {
            // No resting HR could be computed, so any earlier value is dropped rather than left
            // stale.
            newMeasurements.remove(ENumericSignal.EXER_HR_REST);
        }
        globalMeasurements.set(newMeasurements.cloneReadOnly());
    }
    
    private void updateGlobalHrMeasurements() {
        if (globalMeasurements.get() == null) {
            globalMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        }
        final IMutableMeasurementSet newMeasurements = globalMeasurements.get().cloneWritable();
        // Both are removed up front so that, when no maximum can be computed, neither an old
        // maximum nor an old relative value survives.
        newMeasurements.remove(ENumericSignal.EXER_HR_MAX);
        newMeasurements.remove(ENumericSignal.EXER_HR_REL);
        final Optional<Measurement> maxHr = new HrMaxCalculator().createMeasurement(eventList.get(), stepMap.get());
        maxHr.ifPresent(meas -> newMeasurements.put(meas));
        // The preset target is read from the same clone, and a relative HR is only attempted when
        // a maximum exists.
        final Measurement targetHrMeasurement = newMeasurements.get(ENumericSignal.EXER_HR_PRESET);
        maxHr.ifPresent(meas -> {
            Optional<Measurement> hrRel = new HrRelCalculator().createMeasurement(meas, targetHrMeasurement);
            hrRel.ifPresent(mea -> newMeasurements.put(mea));
        });
        
        globalMeasurements.set(newMeasurements.cloneReadOnly());
    }
    
    private void updatePWCAndPWCRelMeasurements() {
        if (globalMeasurements.get() == null) {
            globalMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        }
        final IMutableMeasurementSet newMeasurements = globalMeasurements.get().cloneWritable();
        // All six PWC entries are cleared first. Each is put back only if its calculator returns a
        // value, and each relative value only if its absolute value exists.
        newMeasurements.remove(ENumericSignal.ERGO_PWC130);
        newMeasurements.remove(ENumericSignal.ERGO_PWC150);
        newMeasurements.remove(ENumericSignal.ERGO_PWC170);
        newMeasurements.remove(ENumericSignal.ERGO_PWCREL130);
        newMeasurements.remove(ENumericSignal.ERGO_PWCREL150);
        newMeasurements.remove(ENumericSignal.ERGO_PWCREL170);
        
        // PWC130
        Optional<Measurement> pwc130 = new PWC130Calculator().createMeasurement(eventList.get(), stepMap.get());
        pwc130.ifPresent(meas -> {
            newMeasurements.put(meas);
            Optional<Measurement> pwc130Rel = new PWC130RelCalculator().createMeasurement(meas, patientWeight.get());
            pwc130Rel.ifPresent(mea -> newMeasurements.put(mea));
        });
        
        // PWC150
        Optional<Measurement> pwc150 = new PWC150Calculator().createMeasurement(eventList.get(), stepMap.get());
        pwc150.ifPresent(meas -> {
            newMeasurements.put(meas);
            Optional<Measurement> pwc150Rel = new PWC150RelCalculator().createMeasurement(meas, patientWeight.get());
            pwc150Rel.ifPresent(mea -> newMeasurements.put(mea));
        });
        
        // PWC170
        Optional<Measurement> pwc170 = new PWC170Calculator().createMeasurement(eventList.get(), stepMap.get());
        pwc170.ifPresent(meas -> {
            newMeasurements.put(meas);
            Optional<Measurement> pwc170Rel = new PWC170RelCalculator().createMeasurement(meas, patientWeight.get());
            pwc170Rel.ifPresent(mea -> newMeasurements.put(mea));
        });
        
        // One read-only set replaces the property after all three PWC levels, instead of one write
        // per level.
        globalMeasurements.set(newMeasurements.cloneReadOnly());
    }
}
