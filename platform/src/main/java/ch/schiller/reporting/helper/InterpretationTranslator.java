/*
 * Translates an interpretation document's plain text by plain text replacement. For each text
 * block reference with a numeric acronym id, every registered acronym provider for that
 * reference's domain gives the acronym text in the default locale and in the target locale. Each
 * occurrence of the first text is then replaced with the second. References without a usable id
 * are skipped, and an absent document or text gives an empty string.
 */
package ch.schiller.reporting.helper;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;

import java.util.Locale;
import java.util.Objects;

/**
 * Gives the text of an interpretation document in the language of a report: the texts of the acronyms
 * the document refers to, written in the language of the program, are replaced by their texts in the
 * report language.
 */
public final class InterpretationTranslator {

    private InterpretationTranslator() {
    }

    /** The plain text of the document in the given language; an absent document gives "". */
    public static String translate(TextBlockDocument document, Locale locale) {
        if (document == null || document.getPlainText() == null) {
            return "";
        }
        String text = document.getPlainText();
        // No locale, or the default locale, means the text needs no replacement and is returned
        // unchanged.
        if (locale == null || locale.equals(Locale.getDefault())) {
            return text;
        }
        for (TextBlockRef ref : document.getTextBlockRefs()) {
            Integer id = acronymId(ref);
            if (id == null) {
                continue;
            }
            // Providers are looked up again for each reference. Every provider whose domain id
            // equals the reference's applies, in lookup order.
            for (IAcronymProvider provider : ServiceLookup.<IAcronymProvider>lookupAll(IAcronymProvider.class)) {
                if (Objects.equals(provider.getDomainId(), ref.getDomainId())) {
                    String from = provider.getText(id, Locale.getDefault());
                    String to = provider.getText(id, locale);
                    if (from != null && to != null) {
                        // Both texts are XML-unescaped before matching. String.replace changes
                        // every occurrence, and text written by one reference can be matched again
                        // by a later one.
                        text = text.replace(Strings.unescapeXml(from), Strings.unescapeXml(to));
                    }
                }
            }
        }
        return text;
    }

    private static Integer acronymId(TextBlockRef ref) {
        try {
            // A null, blank or non-numeric id throws a RuntimeException (NullPointerException or
            // NumberFormatException), which yields null so the reference is skipped.
            return Integer.valueOf(ref.getAcronymId().trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
