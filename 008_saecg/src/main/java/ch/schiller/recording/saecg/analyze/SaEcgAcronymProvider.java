/*
 * Supplies SAECG acronym texts per locale, keyed by integer id. getTextBlockMap loads a locale's
 * entries from a resource bundle on first request, caches them in textBlockMap under the object's
 * lock, and returns a read-only view. loadTextBlocks strips the acronym prefix from each bundle
 * key and parses what remains as the id.
 */
package ch.schiller.recording.saecg.analyze;

import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public final class SaEcgAcronymProvider
    implements IAcronymProvider
{
    /** Prefix used to retrieve acronyms from the bundle. */
    private static final String ACRONYM_PREFIX = "ch.schiller.staticdata.saecg.acronym.";

    /** Text blocks. Note: These are language specific. */
    private final Map<Locale, Map<Integer, String>> textBlockMap = new HashMap<>();

    @Override
    public synchronized Map<Integer, String> getTextBlockMap(Locale locale)
    {
        // Each locale is loaded once, and the synchronized method keeps two concurrent first calls
        // from loading it twice.
        if (textBlockMap.get(locale) == null)
        {
            textBlockMap.put(locale, loadTextBlocks(locale));
        }

        return Collections.unmodifiableMap(textBlockMap.get(locale));
    }

    private Map<Integer, String> loadTextBlocks(Locale locale)
    {
        final Map<Integer, String> map = new HashMap<Integer, String>();
        final ResourceBundle bundle = ResourceBundle.getBundle("ch/schiller/recording/saecg/staticdata/interpretation/Bundle", locale);

        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                String idAsString = key;

                // Keys without the prefix are parsed as they stand. A key whose remainder is not a
                // decimal integer makes Integer.valueOf throw NumberFormatException.
                if (key.startsWith(ACRONYM_PREFIX))
                {
                    idAsString = key.substring(ACRONYM_PREFIX.length());
                }

                final Integer id = Integer.valueOf(idAsString);
                map.put(id, bundle.getString(key));
            }
        }

        return map;
    }

    @Override
    public ETextblockDocumentMimeType getMimeType()
    {
        return ETextblockDocumentMimeType.SAECG;
    }
}
