/*
 * Parses a stored text into one of a fixed set of offered enum constants, falling back to the
 * default.
 */
package ch.schiller.reporting.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A report parameter that takes one of a list of enum constants. */
public class EnumConfigParamDesc<T extends Enum<T>> extends ConfigParamDesc<T> {

    private final List<T> values;

    /** @param values the constants offered; none means all constants of the type */
    @SafeVarargs
    public EnumConfigParamDesc(String key, String label, Class<T> type, T defaultValue, T... values) {
        super(key, label, type, defaultValue);
        // Fixed at construction. With no values given, the list holds all constants in declaration
        // order.
        this.values = Collections.unmodifiableList(values.length == 0 ? Arrays.asList(type.getEnumConstants()) : Arrays.asList(values));
    }

    /** The constant named by the text if it is offered, otherwise the default value. */
    @Override
    public T parse(String text) {
        if (text != null) {
            for (T value : values) {
                // Exact, case-sensitive match on the constant name after trimming the text. A
                // constant that exists but is not offered gives the default.
                if (value.name().equals(text.trim())) {
                    return value;
                }
            }
        }
        return getDefaultValue();
    }
}
