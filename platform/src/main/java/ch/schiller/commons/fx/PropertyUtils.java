/*
 * Creates read-only mirrors of object, boolean and integer properties. Each mirror starts with the
 * source's current value and then follows it through a listener that applies every change on the
 * FX thread, so FX bindings can observe properties changed on other threads.
 */
package ch.schiller.commons.fx;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

/** Mirrors properties that other threads change into read-only properties that change on the FX thread. */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static <T> ReadOnlyObjectProperty<T> toFxThreadProperty(ReadOnlyObjectProperty<T> source) {
        ReadOnlyObjectWrapper<T> mirror = new ReadOnlyObjectWrapper<>(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    public static ReadOnlyBooleanProperty toFxThreadProperty(ReadOnlyBooleanProperty source) {
        ReadOnlyBooleanWrapper mirror = new ReadOnlyBooleanWrapper(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    public static ReadOnlyIntegerProperty toFxThreadProperty(ReadOnlyIntegerProperty source) {
        ReadOnlyIntegerWrapper mirror = new ReadOnlyIntegerWrapper(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    private static <T> void follow(ObservableValue<T> source, Property<T> mirror) {
        source.addListener((obs, oldValue, newValue) -> {
            // A change made on the FX thread is applied at once, with the new value carried by the
            // event.
            if (Platform.isFxApplicationThread()) {
                mirror.setValue(newValue);
            } else {
                // From another thread the update is queued, and it reads the source again when it
                // runs. Several quick changes therefore all end on the latest value instead of
                // replaying the stale values in between.
                Platform.runLater(() -> mirror.setValue(source.getValue()));
            }
        });
    }
}
