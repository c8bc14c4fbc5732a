/*
 * Offers a one-call way to show an observable value as text through a StringConverter.
 */
package ch.schiller.fx.components;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

/** Binding helpers. */
public final class FTBindings {

    private FTBindings() {
    }

    /** Binds the text to the source's value as the converter shows it; release with {@code target.unbind()}. */
    public static <T> void bind(Property<String> target, ObservableValue<T> source, StringConverter<T> converter) {
        // The binding recomputes whenever source changes, and the converter gets the raw value,
        // null included; while bound, target cannot be set directly.
        target.bind(Bindings.createStringBinding(() -> converter.toString(source.getValue()), source));
    }
}
