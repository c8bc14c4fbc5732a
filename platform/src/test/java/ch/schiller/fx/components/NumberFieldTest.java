/*
 * Checks NumberValidator on its own, then the text fields that validate or limit input:
 * NumberTextField, LengthLimitedTextField and MaskTextField. The default locale is switched to US
 * for the whole class and restored afterwards, so "." is the decimal separator in every expected
 * string. Field tests build their controls inside FxTestSupport.onFx.
 */
package ch.schiller.fx.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ui.FxTestSupport;

import java.math.BigDecimal;
import java.util.Locale;

import org.controlsfx.validation.ValidationSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumberFieldTest {

    /**
     * Default locale from before the class ran, put back in tearDown so later test classes see it
     * unchanged.
     */
    private static Locale previous;

    @BeforeAll
    static void setUp() {
        previous = Locale.getDefault();
        Locale.setDefault(Locale.US);
        FxTestSupport.start();
    }

    @AfterAll
    static void tearDown() {
        Locale.setDefault(previous);
    }

    /**
     * Runs the validator without a control and counts only errors, so a result with warnings alone
     * still counts as valid.
     */
    private static boolean valid(NumberValidator validator, String text) {
        return validator.apply(null, text).getErrors().isEmpty();
    }

    @Test
    void validatorChecksLimitsInclusively() {
        // Limits 0 to 300 with no fraction digits: both ends pass, one beyond either end fails,
        // and text that is not a single number fails.
        NumberValidator hr = new NumberValidator(true, 0, 300, 0);
        assertTrue(valid(hr, "0"));
        assertTrue(valid(hr, "300"));
        assertFalse(valid(hr, "301"));
        assertFalse(valid(hr, "-1"));
        assertFalse(valid(hr, "12x"));
        assertFalse(valid(hr, "1.2.3"));
    }

    @Test
    void validatorLimitsFractionDigits() {
        // At most one fraction digit. Lowering the count to zero later takes effect on the next
        // check without building a new validator.
        NumberValidator speed = new NumberValidator(false, 0, 40, 1);
        assertTrue(valid(speed, "12.5"));
        assertFalse(valid(speed, "12.55"));
        speed.setMaxFractionsAllowed(0);
        assertFalse(valid(speed, "12.5"));
        assertTrue(valid(speed, "12"));
    }

    @Test
    void blankIsAnErrorOnlyWhenRequired() {
        // Blank text, whether spaces, empty or null, is an error only for a validator built with
        // true.
        assertFalse(valid(new NumberValidator(true), " "));
        assertTrue(valid(new NumberValidator(false), ""));
        assertTrue(valid(new NumberValidator(false), null));
    }

    @Test
    void fieldHoldsTheValidatedTextWhileValid() throws Exception {
        FxTestSupport.onFx(() -> {
            // Built with true and 4. In the next test, 4 in the same position caps the text
            // length.
            NumberTextField field = new NumberTextField(new ValidationSupport(), true, 4);
            field.setMaxFractionsAllowed(1);
            field.setLowerLimit(BigDecimal.ZERO);
            field.setUpperLimit(BigDecimal.valueOf(25));
            field.setText("12.5");
            // validatedText follows the text while it passes and is null while it fails. Raising
            // the upper limit to 30 revalidates the unchanged "26" at once, and empty text in a
            // field built with true gives null.
            assertEquals("12.5", field.validatedTextProperty().get());
            field.setText("26");
            assertNull(field.validatedTextProperty().get());
            field.setUpperLimit(BigDecimal.valueOf(30));
            assertEquals("26", field.validatedTextProperty().get());
            field.setText("");
            assertNull(field.validatedTextProperty().get());
        });
    }

    @Test
    void fieldTakesOnlyNumberCharactersUpToItsLength() throws Exception {
        FxTestSupport.onFx(() -> {
            NumberTextField field = new NumberTextField(new ValidationSupport(), false, 4);
            field.setText("12");
            // A letter is refused outright. "345" would make five characters and is refused whole
            // rather than cut, while "34" fits exactly into four. LengthLimitedTextField instead
            // truncates, keeping the first five characters of "abcdefg".
            field.replaceText(2, 2, "a");
            assertEquals("12", field.getText());
            field.appendText("345");
            assertEquals("12", field.getText());
            field.appendText("34");
            assertEquals("1234", field.getText());
            LengthLimitedTextField text = new LengthLimitedTextField(5);
            text.setText("abcdefg");
            assertEquals("abcde", text.getText());
        });
    }

    @Test
    void maskFieldFillsTheSlotsAndKeepsTheFixedText() throws Exception {
        FxTestSupport.onFx(() -> {
            MaskTextField field = new MaskTextField();
            field.setPlaceHolder(' ');
            // In "99:99" each 9 is a digit slot and ':' is fixed text. Typing "1" fills the first
            // slot, and the remaining slots show the placeholder.
            field.inputMaskProperty().set("99:99");
            field.replaceText(0, 0, "1");
            assertEquals("1 :  ", field.getText());
            field.setText("0205");
            // setText spreads "0205" over the slots and skips the colon. Deleting the last
            // character puts the placeholder back, a letter typed into a digit slot changes
            // nothing, and empty text clears the field to "" rather than to placeholders.
            assertEquals("02:05", field.getText());
            field.deleteText(4, 5);
            assertEquals("02:0 ", field.getText());
            field.replaceText(0, 0, "x");
            assertEquals("02:0 ", field.getText());
            field.setText("");
            assertEquals("", field.getText());
        });
    }
}
