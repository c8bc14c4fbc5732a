/*
 * Computes an age as a Period from a date of birth up to the recording's start date, or up to
 * today when no start time is given, rounded down to whole months; null when the birth date is
 * missing or after today.
 */
package ch.schiller.recording.model;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;

import javax.annotation.Nullable;

public final class AgeCalculator {

	private AgeCalculator() {
		// do not allow instantiation
	}

	@Nullable
	public static Period calculateAge(@Nullable final LocalDate dateOfBirth,
			@Nullable final ZonedDateTime recordingStartTime) {
		if (dateOfBirth == null
				|| Period.between(dateOfBirth, LocalDate.now()).isNegative()) {
			return null;
		}

		Period age;
		if (recordingStartTime == null) { // fall back to today
			age = Period.between(dateOfBirth, LocalDate.now());
		} else {
			age = Period.between(
					dateOfBirth,
					LocalDate.of(recordingStartTime.getYear(),
					recordingStartTime.getMonthValue(),
					recordingStartTime.getDayOfMonth()));
		}

		// Example: born 2000-01-20 and recorded 2020-03-10 gives 20 years, 1 month, 19 days, whose
		// 241 total months normalize to 20 years 1 month, dropping the days.
		return Period.ofMonths((int) age.toTotalMonths()).normalized();
	}

}
