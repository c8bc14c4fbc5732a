/*
 * Stores a new SpO2 reading in one exercise step by building a replacement step and a replacement
 * step map, then setting that map into the shared property.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;

public class ExerciseSpO2Updater implements BiConsumer<Integer, Integer> {
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;
    
    public ExerciseSpO2Updater(final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap) {
        this.stepMap = stepMap;
    }
    
    /**
     * stepStartTime must be an existing key, or the lookup yields null and the clone call throws.
     * A null spo2 removes SPO2_1 from the step; any other value replaces it with resolution NONE.
     */
    @Override
    public void accept(Integer stepStartTime, Integer spo2) {
        final ExerciseStep currentStep = stepMap.get().get(stepStartTime);
        final IMutableMeasurementSet newStepMeas = currentStep.getMeasurementMap().cloneWritable();
        if (spo2 == null) {
            newStepMeas.remove(ENumericSignal.SPO2_1);
        } else {
            newStepMeas.put(new Measurement(ENumericSignal.SPO2_1, EResolution.NONE, spo2));
        }

        // The old step and map are left unchanged; the property receives the copied map that holds
        // the new step.
        final ExerciseStep newStep = new ExerciseStep(currentStep.getRhythmSampleList(), currentStep.getAverageSampleList());
        newStep.setMeasurementMap(newStepMeas.cloneReadOnly());
        final SortedMap<Integer, ExerciseStep> newStepMap = new TreeMap<>(stepMap.get());
        newStepMap.put(stepStartTime, newStep);
        stepMap.set(newStepMap);
    }
}
