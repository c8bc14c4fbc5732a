/*
 * Builds the list of text blocks that an interpretation editor offers for one document mime type.
 * loadTextBlocks gathers the standard acronyms from the provider registered for that mime type. It
 * adds custom acronyms only when the license has the AdvancedInterpretationEditor option, plus
 * whatever a subclass adds through loadAdditionalTextBlocks, and then replaces the observable list
 * in one step. It runs once from the constructor and again on every change to the custom acronym
 * list, which callers edit through getCustomAcronyms.
 */
package ch.schiller.recording;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.ui.interpretationeditor.textblock.AcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.CustomAcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TextBlockProvider
{
	private final ObservableList<ITextBlock> textBlocks;
	private final ObservableList<String> customAcronyms;
	private final ETextblockDocumentMimeType mimeType;

	public TextBlockProvider(ETextblockDocumentMimeType mimeType)
	{
		this.textBlocks = FXCollections.observableArrayList();
		this.customAcronyms = FXCollections.observableArrayList();
		this.mimeType = mimeType;

		// Every edit to customAcronyms triggers a full rebuild, including a fresh license check
		// and provider lookup.
		this.customAcronyms.addListener((InvalidationListener) observable -> loadTextBlocks());

		// Because this call runs inside the constructor, subclass overrides of loadAcronyms and
		// loadAdditionalTextBlocks run before the subclass constructor body.
		loadTextBlocks();
	}

	public final ObservableList<ITextBlock> getTextBlocks()
	{
		return this.textBlocks;
	}

	protected final void loadTextBlocks()
	{
		// The HashSet drops blocks that are equal under their equals method and has no fixed
		// iteration order, so this code does not define the order of the final list.
		Set<ITextBlock> mergedBlocks = new HashSet<>();
		loadAcronyms(mergedBlocks);

		ILicenseService licenseService = ServiceLookup.lookup(ILicenseService.class);
		if (licenseService.hasOption(EOption.AdvancedInterpretationEditor))
		{
			loadCustomAcronyms(mergedBlocks);
		}

		loadAdditionalTextBlocks(mergedBlocks);
		// setAll swaps the whole content, so listeners see the old list replaced rather than a
		// series of single additions.
		this.textBlocks.setAll(mergedBlocks);
	}

	public final ObservableList<String> getCustomAcronyms()
	{
		return this.customAcronyms;
	}

	/**
	 * Allows to add additional Textblocks to the resulting Textblock list.
	 *
	 * @param mergedBlocks the textblocks set that will be the source for the textblocks list.
	 */
	protected void loadAdditionalTextBlocks(final Set<ITextBlock> mergedBlocks) {}

	protected void loadAcronyms(final Set<ITextBlock> mergedBlocks)
	{
		// Each entry of the default-locale map becomes one AcronymTextBlock built from the
		// provider's domain id, the entry key and the entry value.
		Map<Integer, String> acronyms = findAcronymProvider(this.mimeType).getTextBlockMap(Locale.getDefault());
		for (Map.Entry<Integer, String> acronym : acronyms.entrySet())
		{
			mergedBlocks.add(new AcronymTextBlock(findAcronymProvider(this.mimeType).getDomainId(), acronym.getKey(), acronym.getValue()));
		}
	}

	protected final ETextblockDocumentMimeType getMimeType()
	{
		return mimeType;
	}

	private void loadCustomAcronyms(final Set<ITextBlock> mergedBlocks)
	{
		for (String value : this.customAcronyms)
		{
			// Blank entries in the custom list add no block.
			if (Strings.isBlank(value))
			{
				continue;
			}
			mergedBlocks.add(new CustomAcronymTextBlock(value));
		}
	}

	/**
	 * Returns the first registered provider whose mime type matches. Otherwise it throws
	 * IllegalStateException, which passes out through loadTextBlocks and so also out of the
	 * constructor.
	 */
	protected final IAcronymProvider findAcronymProvider(ETextblockDocumentMimeType mimeType)
	{
		for (IAcronymProvider provider : ServiceLookup.lookupAll(IAcronymProvider.class))
		{
			if (provider.getMimeType() == mimeType)
			{
				return provider;
			}
		}
		throw new IllegalStateException("No Acronym Provider for given type present: " + mimeType);
	}
}
