/*
 * Sorts enum constants alphabetically by their translated text in the default locale, so lists
 * follow the language shown rather than the declaration order.
 */
package ch.schiller.commons;

import java.text.Collator;
import java.util.Comparator;

/** Orders enum constants by their translated text. */
public class TranslatedEnumComparator<E extends Enum<?>> implements Comparator<E> {

    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(E first, E second) {
        return collator.compare(EnumTranslator.translate(first), EnumTranslator.translate(second));
    }
}
