/*
 * Converts an advice document into display text, one way only. It searches the document's
 * text-block references for one of three acronym ids and returns that acronym's text from the 2017
 * acronym provider. If no reference matches, it returns a translated fallback message.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.recording.recg.analyze.RecgEtmSport2017AcronymProvider;

import java.util.Locale;

import javafx.util.StringConverter;

public final class ETMSportAdviceConverter extends StringConverter<TextBlockDocument>
{
    /**
     * These three ids are the only ones that end the search in toString.
     */
    private static final int NORMAL_ECG_IN_ATHLETES_ID = 57472;

    private static final int ABNORMAL_ECG_IN_ATHLETES_ID = 57473;

    private static final int BORDERLINE_ECG_IN_ATHLETES_ID = 57474;

    private final RecgEtmSport2017AcronymProvider provider = new RecgEtmSport2017AcronymProvider();

    @Override
    public String toString(TextBlockDocument advice)
    {
        if (advice == null)
        {
            return null;
        }

        // References are checked in document order and the first match wins. Integer.parseInt
        // throws NumberFormatException if an acronym id is not numeric.
        for (TextBlockRef ref : advice.getTextBlockRefs())
        {
            int acronymId = Integer.parseInt(ref.getAcronymId());
            if (acronymId == NORMAL_ECG_IN_ATHLETES_ID || acronymId == BORDERLINE_ECG_IN_ATHLETES_ID || acronymId == ABNORMAL_ECG_IN_ATHLETES_ID)
            {
                // The text map is requested for the default locale each time a match is found.
                return provider.getTextBlockMap(Locale.getDefault()).get(Integer.valueOf(ref.getAcronymId()));
            }
        }
        return I18N.translate(ETMSportAdviceConverter.class, "ETMSportAdviceConverter.NoETMSportCategoryFound");
    }

    @Override
    public TextBlockDocument fromString(String string)
    {
        // Conversion back to a document is not supported, so this converter fits only display
        // bindings.
        throw new UnsupportedOperationException();
    }
}
