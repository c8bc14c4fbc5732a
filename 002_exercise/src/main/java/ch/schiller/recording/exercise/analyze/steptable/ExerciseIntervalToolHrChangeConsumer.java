/*
 * Takes a heart rate value and hands it to an ExerciseHrUpdater for the step selected through
 * stepIndexProperty. The updater is built from the event list, step map, global measurements and
 * patient weight given to the constructor. On each accept the selected index is converted into a
 * time key of the current step map, and the updater receives that time together with the heart
 * rate.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.recording.exercise.ExerciseHrUpdater;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.SortedMap;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class ExerciseIntervalToolHrChangeConsumer implements Consumer<Integer> {

    private final StepDataProvider provider = new StepDataProvider();

    /**
     * The owner sets or binds this index before calling accept, and it defaults to 0.
     */
    private final IntegerProperty stepIndex = new SimpleIntegerProperty();

    private final ExerciseHrUpdater hrUpdater;
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;

    public ExerciseIntervalToolHrChangeConsumer(
            final ObjectProperty<IEventList> eventList,
            final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap,
            final ObjectProperty<IImmutableMeasurementSet> globalMeasurements,
            final ObjectProperty<Integer> patientWeight) {
        this.stepMap = stepMap;
        hrUpdater = new ExerciseHrUpdater(eventList, stepMap, globalMeasurements, patientWeight);
    }

    @Override
    public void accept(final Integer heartrate) {

        // The index is treated as one-based. For example, a stepIndex of 3 becomes position 2 for
        // StepDataProvider. The step map is read at call time, so a replaced map is used.
        final int stepTime = provider.convertStepIndexToTimeKey(stepMap.get(), stepIndex.get() - 1);

        hrUpdater.accept(stepTime, heartrate);
    }

    public IntegerProperty stepIndexProperty() {
        return stepIndex;
    }

}
