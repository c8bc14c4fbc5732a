/*
 * Turns an advice document into display text, in one direction only. The first text block ref
 * whose id is one of the two transport ids yields that acronym's text from RecgCcaaAcronymProvider
 * for the default locale; otherwise a translated no-advice message is returned.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.recording.recg.analyze.RecgCcaaAcronymProvider;

import java.util.Locale;

import javafx.util.StringConverter;

public final class CCAAAdviceConverter extends StringConverter<TextBlockDocument>
{
	private static final int TRANSPORT_TO_PCI_CENTER_ACRONYM_ID = 24067;
	private static final int TRANSPORT_TO_NEAREST_HOSPITAL_ACRONYM_ID = 24076;

	@Override
	public String toString(final TextBlockDocument advice)
	{
		// A null document gives null, not the no-advice message.
		if(advice == null)
		{
			return null;
		}

		// Refs are checked in the set's iteration order, so if both ids are present that order
		// decides which text is returned. parseInt throws NumberFormatException for a non-numeric
		// acronym id.
		for (final TextBlockRef ref : advice.getTextBlockRefs()) 
		{
			final int acronymId = Integer.parseInt(ref.getAcronymId());
			if(acronymId == TRANSPORT_TO_NEAREST_HOSPITAL_ACRONYM_ID || acronymId == TRANSPORT_TO_PCI_CENTER_ACRONYM_ID)
			{
				final RecgCcaaAcronymProvider provider = new RecgCcaaAcronymProvider();
				return provider.getTextBlockMap(Locale.getDefault()).get(Integer.valueOf(ref.getAcronymId()));
			}
		}

		return I18N.translate(CCAAAdviceConverter.class,
				"CCAAAdviceConverter.NoCCAAAdviceReturned");
	}

	@Override
	public TextBlockDocument fromString(final String advice)
	{
		// Always throws, so this converter can only render advice to text and cannot parse it
		// back.
		throw new UnsupportedOperationException();
	}

}
