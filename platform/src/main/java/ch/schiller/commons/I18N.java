/*
 * Looks up a key in the messages bundle of the context class's package and falls back to the key
 * itself. It formats the result with MessageFormat only when arguments are given.
 */
package ch.schiller.commons;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates keys through the bundle {@code messages} beside the package of the given class. A missing
 * bundle or key yields the key itself. Arguments are formatted with {@link MessageFormat}.
 */
public final class I18N {

    public static final String BUNDLE_NAME = "messages";

    private I18N() {
    }

    public static String translate(Class<?> context, String key, Object... args) {
        return translate(context, key, Locale.getDefault(), args);
    }

    public static String translate(Class<?> context, String key, Locale locale, Object... args) {
        String text = key;
        try {
            // Loading through the context's class loader finds the bundle beside that class. A
            // null locale means the default locale, both here and in the formatting below.
            ResourceBundle bundle = ResourceBundle.getBundle(context.getPackageName() + "." + BUNDLE_NAME,
                    locale == null ? Locale.getDefault() : locale, context.getClassLoader());
            if (bundle.containsKey(key)) {
                text = bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // no bundle: the key stands for its text
        }
        // Without arguments the text is returned untouched, so quotes and braces stay literal.
        // With arguments MessageFormat applies, for example "Count {0}" with 3 gives "Count 3".
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(args);
    }
}
