/*
 * Ties a text field, a NumberValidator and an optional ValidationSupport together. A formatter
 * filters typing, the validator decides validity, and validatedText mirrors the text only while
 * the validator reports no errors. The limit properties forward every change into the validator
 * and then revalidate, because a new limit can make unchanged text valid or invalid. Fractions
 * stay at the validator's own setting until setMaxFractionsAllowed is called.
 */
package ch.schiller.fx.components;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.controlsfx.validation.ValidationSupport;

/**
 * A text field for a number in the default locale. Typing is limited to digits, the minus sign and the
 * decimal separator, and to the maximum length. The {@link NumberValidator} checks the text (shown through the
 * validation support); {@link #validatedTextProperty()} holds the text while it is a valid, non-blank number,
 * and null otherwise. The field accepts whole numbers unless {@link #setMaxFractionsAllowed(int)} allows more.
 */
public class NumberTextField extends TextField {

    private final NumberValidator validator;
    private final ValidationSupport validationSupport;
    private final ObjectProperty<BigDecimal> lowerLimit = new SimpleObjectProperty<>(this, "lowerLimit");
    private final ObjectProperty<BigDecimal> upperLimit = new SimpleObjectProperty<>(this, "upperLimit");
    private final ReadOnlyStringWrapper validatedText = new ReadOnlyStringWrapper(this, "validatedText");
    private final int maxLength;

    public NumberTextField(ValidationSupport validationSupport, boolean required) {
        // Integer.MAX_VALUE as the length leaves the length unlimited.
        this(validationSupport, required, Integer.MAX_VALUE);
    }

    public NumberTextField(ValidationSupport validationSupport, boolean required, int maxLength) {
        this(validationSupport, maxLength, new NumberValidator(required));
    }

    public NumberTextField(ValidationSupport validationSupport, int maxLength, NumberValidator validator) {
        this.validator = validator;
        this.validationSupport = validationSupport;
        this.maxLength = maxLength;
        getStyleClass().add("number-text-field");
        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        setTextFormatter(new TextFormatter<String>(change -> {
            String text = change.getControlNewText();
            // Checks the whole resulting text, so a paste that would pass the limit is rejected
            // entirely rather than cut.
            if (text.length() > this.maxLength) {
                return null;
            }
            // Only the inserted characters are checked and not where they go, so 1-2 gets through
            // here and is caught by the validator as not a number; grouping separators cannot be
            // typed at all.
            for (char c : change.getText().toCharArray()) {
                if (!Character.isDigit(c) && c != '-' && c != separator) {
                    return null;
                }
            }
            return change;
        }));
        // The limits are copied from the validator before the listeners are added, so these first
        // sets neither write back nor revalidate.
        lowerLimit.set(validator.getLowerLimit());
        upperLimit.set(validator.getUpperLimit());
        lowerLimit.addListener((obs, o, limit) -> {
            validator.setLowerLimit(limit);
            revalidate();
        });
        upperLimit.addListener((obs, o, limit) -> {
            validator.setUpperLimit(limit);
            revalidate();
        });
        // Text edits only refresh validatedText; showing errors for them is left to the
        // ValidationSupport the validator is registered with.
        textProperty().addListener(o -> updateValidatedText());
        if (validationSupport != null) {
            // With a null support the field still filters and fills validatedText, only without
            // error decoration.
            validationSupport.registerValidator(this, validator.isRequired(), validator);
        }
        updateValidatedText();
    }

    public ObjectProperty<BigDecimal> lowerLimitProperty() {
        return lowerLimit;
    }

    public void setLowerLimit(BigDecimal limit) {
        lowerLimit.set(limit);
    }

    public ObjectProperty<BigDecimal> upperLimitProperty() {
        return upperLimit;
    }

    public void setUpperLimit(BigDecimal limit) {
        upperLimit.set(limit);
    }

    public void setMaxFractionsAllowed(int maxFractionsAllowed) {
        validator.setMaxFractionsAllowed(maxFractionsAllowed);
        revalidate();
    }

    /** The text while it is a valid number, null while it is blank or invalid. */
    public ReadOnlyStringProperty validatedTextProperty() {
        return validatedText.getReadOnlyProperty();
    }

    private void revalidate() {
        updateValidatedText();
        if (validationSupport != null) {
            validationSupport.revalidate(this);
        }
    }

    private void updateValidatedText() {
        String text = getText();
        // Calls the validator directly, so a blank text yields null even when it is not required;
        // with limits 0 to 100, the text 150 gives a TooLarge error and so null.
        boolean valid = text != null && !text.isBlank() && validator.apply(this, text).getErrors().isEmpty();
        validatedText.set(valid ? text : null);
    }
}
