/*
 * Checks InterpretationEditorModel on a recording loaded with one automatic interpretation. The
 * first real edit adds a manual copy, and later edits change that copy in place. Validation adds a
 * validated copy, revert returns to the loaded list, and older entries can be shown but not
 * edited. The counter shows the position of the active interpretation out of the total.
 */
package ch.schiller.ui.interpretationeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InterpretationEditorModelTest {

    private final InterpretationEditorModel model = new InterpretationEditorModel();
    private final Interpretation automatic = new Interpretation();

    /**
     * Runs before each test on fresh fields, so every test starts from a single unedited
     * interpretation.
     */
    @BeforeEach
    void load() {
        automatic.setDocument(new TextBlockDocument("Sinus rhythm"));
        Recording recording = new Recording();
        recording.addInterpretation(automatic);
        model.fillModelWithInterpretationData(recording);
    }

    @Test
    void theFirstEditAddsAManualInterpretationAndLaterEditsChangeIt() {
        assertFalse(model.isDirty());
        // The text equals the stored text and no references are given, so no copy is made.
        model.duplicateNewestInterpretationIfNecessary("Sinus rhythm", Set.of());
        assertEquals(1, model.getInterpretations().size());
        // Changed text adds a copy in manual mode, which becomes both the latest and the active
        // interpretation while the automatic one stays untouched.
        model.duplicateNewestInterpretationIfNecessary("Sinus rhythm, normal", Set.of(new TextBlockRef("RECG", 1)));
        Interpretation manual = model.latestInterpretationProperty().get();
        assertNotSame(automatic, manual);
        assertEquals(EInterpretationMode.Man, manual.getMode());
        assertSame(manual, model.activeInterpretationProperty().get());
        // The next edit goes into the same copy, so the count stays at 2.
        model.duplicateNewestInterpretationIfNecessary("Normal ECG", Set.of());
        assertEquals(2, model.getInterpretations().size());
        assertEquals("Normal ECG", manual.getDocument().getText());
        assertEquals("Sinus rhythm", automatic.getDocument().getText());
        assertEquals("2/2", model.counterProperty().get());
        assertTrue(model.isDirty());
    }

    @Test
    void validatingAStoredInterpretationAddsAValidatedCopy() {
        model.validateInterpretationEnabledProperty().set(true);
        assertTrue(model.interpretationValidatableBinding().get());
        // The copy carries the validation, and the stored original stays unvalidated.
        model.validateNewestInterpretation();
        assertEquals(2, model.getInterpretations().size());
        assertFalse(automatic.isValidated());
        assertTrue(model.latestInterpretationProperty().get().isValidated());
        // Once the newest interpretation is validated, validating again needs revalidation to be
        // enabled.
        assertFalse(model.interpretationValidatableBinding().get());
        model.revalidateInterpretationEnabledProperty().set(true);
        assertTrue(model.interpretationValidatableBinding().get());
    }

    @Test
    void revertReturnsToTheLoadedInterpretations() {
        model.duplicateNewestInterpretationIfNecessary("Normal ECG", Set.of());
        // Drops the added copy and clears the dirty state. The next edit adds a copy again, so the
        // model also forgets that one was made.
        model.revertChanges();
        assertEquals(1, model.getInterpretations().size());
        assertSame(automatic, model.activeInterpretationProperty().get());
        assertFalse(model.isDirty());
        model.duplicateNewestInterpretationIfNecessary("Normal ECG", Set.of());
        assertEquals(2, model.getInterpretations().size());
    }

    @Test
    void olderInterpretationsCanBeShownButNotEdited() {
        model.duplicateNewestInterpretationIfNecessary("Normal ECG", Set.of());
        assertTrue(model.interpretationEditableBinding().get());
        // Stepping back to the automatic interpretation shows it read-only, with the counter at
        // 1/2.
        model.selectOlderInterpretation();
        assertSame(automatic, model.activeInterpretationProperty().get());
        assertTrue(model.isOldestInterpretation().get());
        assertFalse(model.isNewestInterpretation().get());
        assertFalse(model.interpretationEditableBinding().get());
        assertEquals("1/2", model.counterProperty().get());
        model.selectNewerInterpretation();
        assertTrue(model.isNewestInterpretation().get());
        // Writes the interpretation list, copies included, into a new recording.
        Recording out = model.fillInterpretationDataWithModel(new Recording());
        assertEquals(model.getInterpretations(), out.getInterpretations());
    }
}
