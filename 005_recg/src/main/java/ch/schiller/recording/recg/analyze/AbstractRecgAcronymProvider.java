package ch.schiller.recording.recg.analyze;

import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.utils.IntegerList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Loads the acronyms used in resting ECG interpretations from a resource bundle. Only the acronyms returned by
 * {@link #getSupportedAcronyms()} are kept; the texts are cached per locale.
 */
public abstract class AbstractRecgAcronymProvider implements IAcronymProvider {
    private static final String ACRONYM_PREFIX = "ch.schiller.staticdata.recg.acronym.";
    private final Map<Locale, Map<Integer, String>> textBlockMap = new HashMap<>();

    /**
     * Synchronized so that concurrent callers load each locale only once and the cache map is
     * never changed while another caller reads it.
     */
    @Override
    public final synchronized Map<Integer, String> getTextBlockMap(final Locale locale) {
        if (textBlockMap.get(locale) == null) {
            textBlockMap.put(locale, loadTextBlocks(locale));
        }

        // Callers get a read-only view of the cached map.
        return Collections.unmodifiableMap(textBlockMap.get(locale));
    }

    private Map<Integer, String> loadTextBlocks(final Locale locale) {
        final Map<Integer, String> map = new HashMap<>();

        final ResourceBundle bundle = ResourceBundle.getBundle("ch/schiller/recording/recg/staticdata/interpretation/Bundle", locale);
        final IntegerList supportedAcronyms = getSupportedAcronyms();
        if (bundle != null) {
            for (final String key : bundle.keySet()) {
                String idAsString = key;
                // Keys without the prefix are parsed as they stand.
                if (key.startsWith(ACRONYM_PREFIX)) {
                    idAsString = key.substring(ACRONYM_PREFIX.length());
                }

                // A key that is not an integer once the prefix is removed makes this throw
                // NumberFormatException, and the whole load fails.
                final Integer id = Integer.valueOf(idAsString);
                // Texts for acronyms that the subclass does not support are dropped.
                if (supportedAcronyms.contains(id)) {
                    map.put(id, bundle.getString(key));
                }
            }
        }

        return map;
    }


    /**
     * @return List of acronym IDs that are taken from the resource bundle.
     */
    protected abstract IntegerList getSupportedAcronyms();
}
