/*
 * Validates number text for ControlsFX validation: apply runs its checks in a fixed order and
 * reports only the first one that fails, and parse turns the text into a BigDecimal with the
 * default locale's number format. Limits and the number of fraction digits can be changed after
 * creation, which lets NumberTextField keep them current.
 */
package ch.schiller.fx.components;

import ch.schiller.commons.I18N;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.Control;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.Validator;

/**
 * Checks a number typed in the default locale: it must parse as a whole, have no more fraction digits than
 * allowed and lie within the limits (both inclusive; a null limit is no limit). A blank text is an error only
 * when a value is required.
 */
public class NumberValidator implements Validator<String> {

    private final boolean required;
    private BigDecimal lowerLimit;
    private BigDecimal upperLimit;
    /**
     * Starts at 0, so a validator built from required alone accepts whole numbers only.
     */
    private int maxFractionsAllowed;

    /** A validator for whole numbers without limits. */
    public NumberValidator(boolean required) {
        this.required = required;
    }

    public NumberValidator(boolean required, Number lowerLimit, Number upperLimit, int maxFractionsAllowed) {
        this(required);
        setLowerLimit(toBigDecimal(lowerLimit));
        setUpperLimit(toBigDecimal(upperLimit));
        setMaxFractionsAllowed(maxFractionsAllowed);
    }

    @Override
    public ValidationResult apply(Control control, String text) {
        ValidationResult result = new ValidationResult();
        if (text == null || text.isBlank()) {
            // addErrorIf adds the error only when its condition holds, so a blank text is valid
            // when no value is required.
            return result.addErrorIf(control, translate("NumberValidator.Required"), required);
        }
        BigDecimal value = parse(text);
        if (value == null) {
            return result.addErrorIf(control, translate("NumberValidator.NotANumber"), true);
        }
        // The scale counts the digits after the separator, so 1.5 (scale 1) fails when no
        // fractions are allowed and passes when one is.
        if (value.scale() > maxFractionsAllowed) {
            return result.addErrorIf(control, translate("NumberValidator.TooManyFractions", maxFractionsAllowed), true);
        }
        // Limits are compared by value, so 5 and 5.0 count as equal and both pass an upper limit
        // of 5.
        if (lowerLimit != null && value.compareTo(lowerLimit) < 0) {
            return result.addErrorIf(control, translate("NumberValidator.TooSmall", lowerLimit), true);
        }
        if (upperLimit != null && value.compareTo(upperLimit) > 0) {
            return result.addErrorIf(control, translate("NumberValidator.TooLarge", upperLimit), true);
        }
        return result;
    }

    /** The value of the text in the default locale, or null when the text is not a number as a whole. */
    public static BigDecimal parse(String text) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance();
        format.setParseBigDecimal(true);
        String trimmed = text.trim();
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(trimmed, position);
        // The parse must use up the whole trimmed text: 12abc parses 12 but stops at index 2, so
        // null is returned.
        return number == null || position.getIndex() != trimmed.length() ? null : (BigDecimal) number;
    }

    public boolean isRequired() {
        return required;
    }

    public BigDecimal getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(BigDecimal lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public BigDecimal getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(BigDecimal upperLimit) {
        this.upperLimit = upperLimit;
    }

    public void setMaxFractionsAllowed(int maxFractionsAllowed) {
        this.maxFractionsAllowed = maxFractionsAllowed;
    }

    private static BigDecimal toBigDecimal(Number number) {
        // Goes through toString so a Double such as 0.1 becomes exactly 0.1 and not its binary
        // expansion; a BigDecimal is used as it is.
        return number == null ? null : number instanceof BigDecimal big ? big : new BigDecimal(number.toString());
    }

    private static String translate(String key, Object... args) {
        return I18N.translate(NumberValidator.class, key, args);
    }
}
