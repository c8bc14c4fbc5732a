/*
 * Adapts a function into a display-only StringConverter. A null value becomes an empty string
 * without calling the function.
 */
package ch.schiller.commons.fx;

import java.util.function.Function;

import javafx.util.StringConverter;

/** A string converter that only shows values; text is never converted back. */
public class ReadOnlyStringConverter<T> extends StringConverter<T> {

    private final Function<T, String> toString;

    public ReadOnlyStringConverter(Function<T, String> toString) {
        this.toString = toString;
    }

    @Override
    public String toString(T value) {
        return value == null ? "" : toString.apply(value);
    }

    @Override
    public T fromString(String string) {
        // Any attempt to parse text, for example from an editable control, throws.
        throw new UnsupportedOperationException("read-only converter");
    }
}
