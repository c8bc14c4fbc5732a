/*
 * Defines what a source of acronym texts must supply: only the map of texts for a locale and the
 * document kind. The default methods derive the domain and the lookup of a single text from these
 * two.
 */
package ch.schiller.ecg.pdms.model;

import java.util.Locale;
import java.util.Map;

/**
 * Provides the predefined interpretation texts (acronyms) of one kind of document, by id. The start registers every
 * provider with the service lookup; an interpretation editor finds the provider for its document kind there.
 */
public interface IAcronymProvider {

    /** The texts by acronym id in the given language; read only. */
    Map<Integer, String> getTextBlockMap(Locale locale);

    /** The kind of document whose acronyms this provider gives. */
    ETextblockDocumentMimeType getMimeType();

    /** The domain of the acronyms: the acronym ids are unique within it. By default the document kind's domain. */
    default String getDomainId() {
        // A provider can override this to use a domain that differs from its document kind.
        return getMimeType().getDomainId();
    }

    /** The text of one acronym in the given language, or null if the provider has none with that id. */
    default String getText(int acronymId, Locale locale) {
        // Each call fetches the whole map for the locale, so a caller that reads many ids can get
        // the map once and read from it.
        return getTextBlockMap(locale).get(acronymId);
    }
}
