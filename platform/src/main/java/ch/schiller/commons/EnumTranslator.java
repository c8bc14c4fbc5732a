/*
 * Builds a bundle key from an enum constant and an optional suffix, then hands it to I18N with the
 * enum's own class as context. The overloads supply the default locale and no suffix.
 */
package ch.schiller.commons;

import java.util.Locale;

/**
 * Translates enum constants through {@link I18N}: the key is {@code SimpleName.CONSTANT}, optionally
 * followed by {@code .Suffix}, in the bundle beside the enum's package.
 */
public final class EnumTranslator {

    private EnumTranslator() {
    }

    public static String translate(Enum<?> value) {
        return translate(value, null, Locale.getDefault());
    }

    public static String translate(Enum<?> value, Locale locale) {
        return translate(value, null, locale);
    }

    public static String translate(Enum<?> value, String suffix) {
        return translate(value, suffix, Locale.getDefault());
    }

    public static String translate(Enum<?> value, String suffix, Locale locale) {
        if (value == null) {
            return "";
        }
        // Using getDeclaringClass rather than getClass means a constant with its own body still
        // uses the enum's name and package. For example, ELineWidth.Normal with suffix Tooltip
        // gives the key ELineWidth.Normal.Tooltip.
        Class<?> type = value.getDeclaringClass();
        String key = type.getSimpleName() + "." + value.name() + (suffix == null ? "" : "." + suffix);
        return I18N.translate(type, key, locale);
    }
}
