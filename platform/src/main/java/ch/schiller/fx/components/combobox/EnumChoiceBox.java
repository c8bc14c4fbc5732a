/*
 * Fills a choice box with the given enum constants, or all of them, optionally sorted by
 * translated text and optionally preceded by a null entry. A wrapping converter gives the null
 * entry its own text and leaves the other constants to the chosen converter.
 */
package ch.schiller.fx.components.combobox;

import ch.schiller.commons.EnumStringConverter;
import ch.schiller.commons.TranslatedEnumComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * A choice box of enum constants, shown translated.
 *
 * @param <E> the enum type
 */
public class EnumChoiceBox<E extends Enum<E>> extends ChoiceBox<E> {

    /**
     * @param type         the enum type
     * @param sorted       sort the items by their translated text
     * @param noValueText  when not null, a first, empty choice (null) is offered with this text
     * @param converter    how the constants are shown; null shows them translated
     * @param items        the constants offered; none offers all constants of the type
     */
    @SafeVarargs
    public EnumChoiceBox(Class<E> type, boolean sorted, String noValueText, StringConverter<E> converter, E... items) {
        // Copied into an ArrayList because the list from Arrays.asList cannot grow, and the null
        // entry is inserted later.
        List<E> values = new ArrayList<>(Arrays.asList(items.length == 0 ? type.getEnumConstants() : items));
        if (sorted) {
            values.sort(new TranslatedEnumComparator<>());
        }
        if (noValueText != null) {
            // Added after sorting, so the empty choice always stays first.
            values.add(0, null);
        }
        getItems().setAll(values);
        StringConverter<E> shown = converter == null ? new EnumStringConverter<>(type) : converter;
        setConverter(new StringConverter<>() {
            @Override
            public String toString(E value) {
                // Null shows noValueText, or an empty string when none was given.
                return value == null ? (noValueText == null ? "" : noValueText) : shown.toString(value);
            }

            @Override
            public E fromString(String text) {
                // Parsing is left entirely to the chosen converter.
                return shown.fromString(text);
            }
        });
    }
}
