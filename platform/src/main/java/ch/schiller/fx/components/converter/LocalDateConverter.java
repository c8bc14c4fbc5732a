/*
 * Formats and parses dates for text fields using the pattern of an observable date-format setting.
 * The formatter is rebuilt on every call, so a changed setting applies at the next display without
 * rebinding. The static pattern builder is shared with the date-time converter in this package.
 */
package ch.schiller.fx.components.converter;

import ch.schiller.ecg.pdms.model.EDateFormat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

/** Shows a date in the date format of the setting (read at each call; without one, the first format). */
public class LocalDateConverter extends StringConverter<LocalDate> {

    private final ObservableValue<EDateFormat> dateFormat;
    private final boolean twoDigitYear;
    private final boolean withWeekday;

    /**
     * @param twoDigitYear shows the year with two digits
     * @param withWeekday  puts the abbreviated day of the week in front
     */
    public LocalDateConverter(ObservableValue<EDateFormat> dateFormat, boolean twoDigitYear, boolean withWeekday) {
        this.dateFormat = dateFormat;
        this.twoDigitYear = twoDigitYear;
        this.withWeekday = withWeekday;
    }

    @Override
    public String toString(LocalDate date) {
        return date == null ? "" : formatter().format(date);
    }

    /** Reads a date in the format shown; null for a blank or unreadable text. */
    @Override
    public LocalDate fromString(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // The text is trimmed first, and any text that does not match the current pattern
            // yields null instead of an exception.
            return LocalDate.parse(text.trim(), formatter());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private DateTimeFormatter formatter() {
        return DateTimeFormatter.ofPattern(pattern(dateFormat, twoDigitYear, withWeekday));
    }

    static String pattern(ObservableValue<EDateFormat> setting, boolean twoDigitYear, boolean withWeekday) {
        EDateFormat format = setting == null || setting.getValue() == null ? EDateFormat.Format1 : setting.getValue();
        // Only a literal yyyy is shortened; with yy, parsing reads two digits into the years 2000
        // to 2099, so 24 becomes 2024.
        String pattern = twoDigitYear ? format.getPattern().replace("yyyy", "yy") : format.getPattern();
        // EEE adds the short weekday name in the default locale, so parsing then also expects that
        // prefix.
        return withWeekday ? "EEE " + pattern : pattern;
    }
}
