/*
 * Validates an entered age: the inherited number check runs first. Only if that check yields no
 * messages, and both age and date of birth are set, is the age recomputed from date of birth and
 * start time. A mismatch with the entered age gives a warning.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.NumberValidator;
import ch.schiller.recording.model.AgeCalculator;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Control;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationResult;

public class AgeValidator extends NumberValidator {

	private ObjectProperty<Period>age;
	private final ObjectProperty<LocalDate>dateOfBirth;
	private final ObjectProperty<ZonedDateTime>startTime;
	
	public AgeValidator(ObjectProperty<LocalDate>dateOfBirth, ObjectProperty<ZonedDateTime>startTime, ObjectProperty<Period>age) {
		super(false);
		this.dateOfBirth = dateOfBirth;
		this.startTime = startTime;
		this.age = age;
	}
	
    @Override
    public ValidationResult apply(Control control, String newValue) {
        ValidationResult result = super.apply(control, newValue);
        // Skips the comparison when the number check already reported something or either value is
        // missing, so the base result is returned as is.
        if(result.getMessages().isEmpty() && age.get() != null && dateOfBirth.get() != null)

        {
            Period patientAge = AgeCalculator.calculateAge(dateOfBirth.get(), startTime.get());
            
            // Periods are compared as whole values, so the years, months and days must all match.
            if(!Objects.equals(patientAge, age.get()))
            {
            	return new ValidationResult().add(ValidationMessage.warning(control, I18N.translate(AgeValidator.class, "AgeValidator.AgeAndBirthdateNotMatching")));	//$NON-NLS-1$
            }            	
        }
		return result;
    }	
}
