/*
 * Holds a report parameter's key, label, type and default, and turns a stored text into its value.
 * This class produces a value from text only for String parameters; EnumConfigParamDesc overrides
 * parse for enums.
 */
package ch.schiller.reporting.config;

import java.util.Objects;

/**
 * Describes a parameter of a report format: the key its value is stored under, the label shown to the
 * user, its type and default value.
 */
public class ConfigParamDesc<T> {

    private final String key;
    private final String label;
    private final Class<T> type;
    private final T defaultValue;

    public ConfigParamDesc(String key, String label, Class<T> type, T defaultValue) {
        // Key and type are required; label and default may be null.
        this.key = Objects.requireNonNull(key);
        this.label = label;
        this.type = Objects.requireNonNull(type);
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The value a stored text stands for, or the default value when there is no text. */
    public T parse(String text) {
        // For any type other than String the text is ignored and the default is returned.
        return text != null && type == String.class ? type.cast(text) : defaultValue;
    }
}
