/*
 * Converts between enum constants and their translated text for JavaFX controls, using
 * EnumTranslator in both directions so that the text shown is the text accepted back.
 */
package ch.schiller.commons;

import javafx.util.StringConverter;

/** Shows an enum constant as its translated text and finds the constant again from that text. */
public class EnumStringConverter<E extends Enum<E>> extends StringConverter<E> {

    private final Class<E> type;

    public EnumStringConverter(Class<E> type) {
        this.type = type;
    }

    @Override
    public String toString(E value) {
        return value == null ? "" : EnumTranslator.translate(value);
    }

    @Override
    public E fromString(String text) {
        // Scans every constant in turn. The first constant whose translation equals the text wins;
        // no match, including null text, yields null.
        for (E value : type.getEnumConstants()) {
            if (EnumTranslator.translate(value).equals(text)) {
                return value;
            }
        }
        return null;
    }
}
