/*
 * Loads integer-keyed spirometry text blocks from a resource bundle and caches one map per locale
 * after the first load. getTextBlockMap checks the cache and calls loadTextBlocks on a miss, which
 * turns each bundle key into an integer id.
 */
package ch.schiller.recording.spiro.analyze;

import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * An {@link IAcronymProvider}, that loads the acronyms used for spirometry
 * exports.
 *
 */
public final class SpiroAcronymProvider implements IAcronymProvider {

	private static final String ACRONYM_PREFIX = "ch.schiller.staticdata.spiro.acronym.";
	/**
	 * Filled lazily per locale and only touched inside the synchronized getTextBlockMap.
	 */
	private final Map<Locale, Map<Integer,String>> textBlockMap = new HashMap<>();

	@Override
	public synchronized Map<Integer,String> getTextBlockMap(final Locale locale) {
		// An empty loaded map is still non-null, so it is cached too and the bundle is not read
		// again for that locale.
		if (textBlockMap.get(locale)==null){
			textBlockMap.put(locale, loadTextBlocks(locale));
		}
		return Collections.unmodifiableMap(textBlockMap.get(locale));
	}

	private Map<Integer,String> loadTextBlocks(final Locale locale){
		final Map<Integer,String> map = new HashMap<>();
		final String baseName = "ch/schiller/recording/spiro/staticdata/interpretation/Bundle";
		final ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
		if(null != bundle){
			for (final String key : bundle.keySet()) {
				String idAsString = key;
				if (key.startsWith(ACRONYM_PREFIX)) {
					idAsString = key.substring(ACRONYM_PREFIX.length());
				}
				// A key of ACRONYM_PREFIX followed by "12" yields id 12. A key without the prefix
				// is parsed whole, and any non-numeric remainder makes Integer.valueOf throw
				// NumberFormatException.
				final Integer id = Integer.valueOf(idAsString);
				map.put(id, bundle.getString(key));
			}
		}
		return map;
	}

	@Override
	public ETextblockDocumentMimeType getMimeType() {
		return ETextblockDocumentMimeType.SPIROMETRY;
	}

}
