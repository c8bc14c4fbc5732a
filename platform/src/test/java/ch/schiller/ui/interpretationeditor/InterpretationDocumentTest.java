/*
 * Checks how InterpretationDocument keeps text blocks as ranges of its plain text. Ranges shift
 * with edits made before them, a block edited inside falls back to plain text, and removing a
 * block also removes its text. It also round-trips the document through the HTML form of
 * TextBlockDocument. It rebuilds the blocks of a plain stored document from its references, looked
 * up through an IAcronymProvider in ServiceLookup.
 */
package ch.schiller.ui.interpretationeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ui.interpretationeditor.textblock.AcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InterpretationDocumentTest {

    /**
     * Two acronym blocks whose references the tests expect as TextBlockRef("RECG", 1) and
     * TextBlockRef("RECG", 2).
     */
    private static final AcronymTextBlock SINUS = new AcronymTextBlock("RECG", 1, "Sinus rhythm");
    private static final AcronymTextBlock NORMAL = new AcronymTextBlock("RECG", 2, "Normal ECG");

    /**
     * Reads each block's text from the plain text by its start and end positions, so a block whose
     * range drifted shows up as the wrong text.
     */
    private static List<String> blockTexts(InterpretationDocument document) {
        return document.getTextBlocks().stream().map(i -> document.plainTextProperty().get()
                .substring(i.getStartPosition(), i.getEndPosition())).toList();
    }

    @Test
    void blocksAreInsertedAndMoveWithTheTextBeforeThem() {
        InterpretationDocument document = new InterpretationDocument();
        document.addTextBlock(0, SINUS);
        document.replace(document.getLength(), document.getLength(), "\n", null);
        document.addTextBlock(document.getLength(), NORMAL);
        // Inserting the 8 characters at 0 moves the Sinus block from 0–12 to 8–20, and the block
        // after it moves by the same amount.
        document.replace(0, 0, "Result: ", null);
        assertEquals("Result: Sinus rhythm\nNormal ECG", document.plainTextProperty().get());
        assertEquals(List.of("Sinus rhythm", "Normal ECG"), blockTexts(document));
        assertEquals(Set.of(new TextBlockRef("RECG", 1), new TextBlockRef("RECG", 2)), document.getTextBlockRefs());
    }

    @Test
    void editingInsideABlockTurnsItIntoText() {
        InterpretationDocument document = new InterpretationDocument();
        document.addTextBlock(0, SINUS);
        document.addTextBlock(document.getLength(), NORMAL);
        // Replaces the "u" at position 3 inside "Sinus rhythm". The edited block leaves the block
        // list, but its text stays.
        document.replace(3, 4, "X", null);
        assertEquals("SinXs rhythmNormal ECG", document.plainTextProperty().get());
        assertEquals(List.of("Normal ECG"), blockTexts(document));
        // The only remaining block is "Normal ECG"; removing it deletes its text too and leaves no
        // references.
        document.removeTextBlock(document.getTextBlocks().get(0));
        assertEquals("SinXs rhythm", document.plainTextProperty().get());
        assertTrue(document.getTextBlockRefs().isEmpty());
    }

    @Test
    void placeholdersAreReplacedByValues() {
        InterpretationDocument document = new InterpretationDocument();
        document.replace(0, 0, "HR ", null);
        // The placeholder text "[Heart rate]" goes in at 3, right after "HR ".
        document.addTextBlock(3, new PlaceholderTextBlock("HeartRate", "[Heart rate]"));
        document.replace(document.getLength(), document.getLength(), " bpm", null);
        TextBlockItem placeholder = document.getTextBlocks().get(0);
        // Overwriting the whole placeholder range with a value turns it into ordinary text, so no
        // blocks remain.
        document.replace(placeholder.getStartPosition(), placeholder.getEndPosition(), "72", null);
        assertEquals("HR 72 bpm", document.plainTextProperty().get());
        assertTrue(document.getTextBlocks().isEmpty());
    }

    @Test
    void htmlKeepsTextAndBlocksAndGivesThePlainText() {
        InterpretationDocument document = new InterpretationDocument();
        // Characters that HTML must escape, plus blank lines, check that the plain text survives
        // the round trip unchanged.
        document.replace(0, 0, "a < b & \"c\"\n\n", null);
        document.addTextBlock(document.getLength(), SINUS);
        document.addTextBlock(document.getLength(), new PlaceholderTextBlock("QRS", "[QRS]"));
        document.replace(document.getLength(), document.getLength(), "\n", null);
        // Only the HTML string is stored, and the plain text is derived from it.
        TextBlockDocument stored = new TextBlockDocument(document.htmlTextProperty().get());
        assertEquals(document.plainTextProperty().get(), stored.getPlainText());

        InterpretationDocument loaded = new InterpretationDocument();
        loaded.setTextBlockDocument(stored);
        assertEquals(document.plainTextProperty().get(), loaded.plainTextProperty().get());
        assertEquals(blockTexts(document), blockTexts(loaded));
        // The loaded block equals the original acronym block, not just its text, and the
        // placeholder keeps its id.
        assertEquals(SINUS, loaded.getTextBlocks().get(0).getTextBlock());
        assertEquals("QRS", ((PlaceholderTextBlock) loaded.getTextBlocks().get(1).getTextBlock()).getId());
    }

    @Test
    void htmlWrappedBetweenTwoWordsKeepsASpace() {
        // The line break inside the span stands between two words and becomes one space, both in
        // TextBlockDocument and in the loaded editor document.
        TextBlockDocument stored = new TextBlockDocument("<p><span data-type=\"custom\">Sinus\nrhythm</span></p>");
        assertEquals("Sinus rhythm", stored.getPlainText());
        InterpretationDocument loaded = new InterpretationDocument();
        loaded.setTextBlockDocument(stored);
        assertEquals("Sinus rhythm", loaded.plainTextProperty().get());
    }

    @Test
    void referencesOfAPlainDocumentArePlacedByTheirText() {
        // A provider that knows texts for ids 1 and 2 only.
        IAcronymProvider provider = new IAcronymProvider() {
            @Override
            public Map<Integer, String> getTextBlockMap(Locale locale) {
                return Map.of(1, "Sinus rhythm", 2, "Normal ECG");
            }

            @Override
            public ETextblockDocumentMimeType getMimeType() {
                return ETextblockDocumentMimeType.RECG;
            }
        };
        ServiceLookup.add(provider);
        try {
            // Plain text with no HTML, so blocks can only come from the references, placed where
            // each referenced text is found.
            TextBlockDocument stored = new TextBlockDocument("Sinus rhythm\nNormal ECG");
            stored.addTextBlockRef(new TextBlockRef("RECG", 2));
            stored.addTextBlockRef(new TextBlockRef("RECG", 9));
            InterpretationDocument document = new InterpretationDocument();
            document.setTextBlockDocument(stored);
            // Only id 2 is referenced, so "Sinus rhythm" stays plain text even though the provider
            // knows it.
            assertEquals(List.of("Normal ECG"), blockTexts(document));
            // Id 9 has no text and cannot be placed, yet its reference is kept.
            assertEquals(Set.of(new TextBlockRef("RECG", 2), new TextBlockRef("RECG", 9)), document.getTextBlockRefs());
        } finally {
            // Removed in finally because ServiceLookup is shared by all tests.
            ServiceLookup.remove(provider);
        }
    }
}
