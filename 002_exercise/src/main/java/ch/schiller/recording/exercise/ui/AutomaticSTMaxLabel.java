/*
 * Shows the automatically detected ST-Max as the label's text, recomputed by a binding whenever
 * any of its four input properties changes. Callers fill the properties, and the StepDataProvider
 * formats the value from the reference's measurement map and the J-point. When steps and events
 * are also known, it names the step at the reference's time. Missing inputs or an unavailable
 * value show "--".
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Objects;
import java.util.SortedMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.util.Pair;

/**
 * A label showing the automatically detected ST-Max.
 */
public final class AutomaticSTMaxLabel extends Label {

    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap = new SimpleObjectProperty<>();
    private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
    private final ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReference = new SimpleObjectProperty<>();
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>();
    /**
     * Used only inside the text binding.
     */
    private final StepDataProvider provider = new StepDataProvider();

    /**
     * Creates new instance.
     */
    public AutomaticSTMaxLabel() {
        // The text is bound once here, so it must not be set directly afterwards, because setting
        // a bound property throws.
        textProperty().bind(createTextBinding());
    }

    public ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty() {
        return stepMap;
    }

    public ObjectProperty<IEventList> eventListProperty() {
        return eventList;
    }

    public ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReferenceProperty() {
        return stMaxReference;
    }

    public ObjectProperty<EJPoint> jPointProperty() {
        return jPoint;
    }

    private StringExpression createTextBinding() {
        // All four properties are listed as dependencies, so a change to any of them invalidates
        // the text.
        return Bindings.createStringBinding(() -> {
            Pair<Integer, ExerciseReference> stMaxRef = stMaxReference.get();
            EJPoint point = jPoint.get();
            SortedMap<Integer, ExerciseStep> map = stepMap.get();
            IEventList events = eventList.get();

            // Without a J-point or a reference nothing can be measured, so the placeholder is
            // shown even when steps and events are present.
            if (point == null || stMaxRef == null)
                return "--";

            String stMax = provider.getSTMaxAsString(stMaxRef.getValue().getMeasurementMap(), point);
            // The provider's placeholder is passed through as is, with no step name appended.
            if (Objects.equals(stMax, "--"))
                return "--";

            if (map != null && events != null) {
                // The reference key is the time used to find the step, e.g. value "X" found in
                // step "Y" becomes "X (Y)".
                int stepIndex = provider.findStepIndexForTime(map, stMaxRef.getKey());
                String stepName = provider.getStepName(events, map, stepIndex, true);
                return String.format("%s (%s)", stMax, stepName);
            }

            return stMax;

        }, stMaxReference, jPoint, stepMap, eventList);
    }
}
