/*
 * Records a new VES count for one step by rebuilding that step and the map, then storing the new
 * map in the shared property; a null count removes the measurement.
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

public class ExerciseVesUpdater implements BiConsumer<Integer, Integer>{

    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;

    public ExerciseVesUpdater(ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap) {
        this.stepMap = stepMap;
    }

    @Override
    public void accept(Integer stepStartTime, Integer vesCount) {
        // The key must be present in the map, otherwise currentStep is null and the next line
        // throws.
        ExerciseStep currentStep = stepMap.get().get(stepStartTime);
        IMutableMeasurementSet newStepMeas = currentStep.getMeasurementMap().cloneWritable();
        if (vesCount == null) {
            newStepMeas.remove(ENumericSignal.EXER_VES_COUNT);
        } else {
            newStepMeas.put(new Measurement(ENumericSignal.EXER_VES_COUNT, EResolution.NONE, vesCount));
        }
        ExerciseStep newStep = new ExerciseStep(currentStep.getRhythmSampleList(), currentStep.getAverageSampleList());
        newStep.setMeasurementMap(newStepMeas.cloneReadOnly());
        // A fresh map is needed because JavaFX fires no change when set receives the same
        // instance, so listeners would miss the update.
        SortedMap<Integer, ExerciseStep> newStepMap = new TreeMap<>(stepMap.get());
        newStepMap.put(stepStartTime, newStep);
        stepMap.set(newStepMap);
    }

}
