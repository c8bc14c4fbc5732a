/*
 * A masked mm:ss text field whose text stays in two-way sync with a Duration property through
 * DurationConverter. When a ValidationSupport is passed, DurationValidator flags text that does
 * not parse, has seconds above 59 or is shorter than five seconds. With null, no validator is
 * registered. The property receives the converted value whatever the validation says.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.fx.components.MaskTextField;

import java.time.Duration;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.util.StringConverter;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Provides a TextField for any duration, including in validation
 */
public final class DurationTextEdit extends MaskTextField {

    /**
     * Unfilled mask positions show as this character, so an untouched field reads as two spaces, a
     * colon and two spaces, which the validator treats as empty.
     */
    private static final char PLACEHOLDER = ' ';
    private static final String DURATION_EDIT_MASK = "##:##";
    private static final Duration PROTOCOL_STEP_MIN_DURATION = Duration.ofSeconds(5);
    private final ObjectProperty<Duration> value = new SimpleObjectProperty<>();

    public DurationTextEdit(ValidationSupport validationSupport) {
        this.setPlaceHolder(PLACEHOLDER);
        this.inputMaskProperty().set(DURATION_EDIT_MASK.replace('#', '9'));

        this.textProperty().bindBidirectional(value, new DurationConverter());

        if (validationSupport != null) {
            validationSupport.registerValidator(this, false, new DurationValidator());
        }
    }

    /**
     * Package-level access to the bound Duration, which is null whenever the text does not
     * convert.
     */
    ObjectProperty<Duration> validatedValueProperty() {
        return value;
    }

    private class DurationValidator implements Validator<String> {

        @Override
        public ValidationResult apply(Control control, String string) {
            final ValidationResult result = new ValidationResult();
            // Blank text or the all-placeholder mask is not reported as an error.
            if (!Strings.isBlank(string) && !string.equals(DURATION_EDIT_MASK.replace('#', PLACEHOLDER))) {
                Duration time = null;
                try {
                    String[] elements = string.split(":");
                    int minutes = Integer.parseInt(elements[0]);
                    int seconds = Integer.parseInt(elements[1]);

                    // Seconds must lie in 0 to 59, so "01:75" is rejected here.
                    if (seconds < 0 || seconds > 59) {
                        return result.add(ValidationMessage.error(control, I18N.translate(DurationValidator.class, "settings.recording.exerciseecg.protocols.protocoleditor.durationvalidator.invaliderror.text")));
                    }

                    time = Duration.ofMinutes(minutes).plusSeconds(seconds);

                    // "00:04" falls short of the five-second minimum and is rejected; "00:05"
                    // leaves zero after the subtraction and passes.
                    if (time.minus(PROTOCOL_STEP_MIN_DURATION).isNegative()) {
                        return result.add(ValidationMessage.error(control, I18N.translate(DurationValidator.class, "settings.recording.exerciseecg.protocols.protocoleditor.durationvalidator.invaliderror.text")));
                    }

                } catch (RuntimeException ex) {
                    // A part that is not a number, such as spaces left by the mask, or text
                    // without a colon lands here as an error.
                    return result.add(ValidationMessage.error(control, I18N.translate(DurationValidator.class, "settings.recording.exerciseecg.protocols.protocoleditor.durationvalidator.invaliderror.text")));
                }

                return result.addErrorIf(control, I18N.translate(DurationValidator.class, "settings.recording.exerciseecg.protocols.protocoleditor.durationvalidator.invaliderror.text"), time == null);
            }

            return result;
        }

    }

    public class DurationConverter extends StringConverter<Duration> {

        @Override
        public Duration fromString(String string) {
            // Example: "02:05" becomes 2 min plus 5 s, 125 s in all. Text with unfilled
            // placeholders fails to parse and gives null.
            if (string != null && !string.isEmpty()) {
                try {
                    String[] elements = string.split(":");
                    return Duration.ofMinutes(Integer.parseInt(elements[0])).plusSeconds(Integer.parseInt(elements[1]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            return null;
        }

        @Override
        public String toString(Duration duration) {
            if (duration != null) {
                // Prints whole minutes and the remaining seconds, each at least two digits, so 125
                // s becomes "02:05". A null duration gives empty text.
                return (String.format("%02d:%02d", duration.toMinutes(), duration.minusMinutes(duration.toMinutes()).getSeconds()));
            }

            return "";
        }
    }

}
