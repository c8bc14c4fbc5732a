/*
 * Formats and parses date-times for text fields by joining the date pattern of the date converter
 * with the time pattern of an observable time-format setting. Both settings, and whether seconds
 * are shown, are read on every call.
 */
package ch.schiller.fx.components.converter;

import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.ETimeFormat;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

/**
 * Shows a zoned time as the local date and time it has in its own zone (the time on the clock where it was
 * taken), in the date and time formats of the settings, read at each call. A text is read back as a time in
 * the system's zone.
 */
public class ZonedAsLocalDateTimeConverter extends StringConverter<ZonedDateTime> {

    private final ObservableValue<Boolean> showSeconds;
    private final ObservableValue<EDateFormat> dateFormat;
    private final ObservableValue<ETimeFormat> timeFormat;

    public ZonedAsLocalDateTimeConverter(boolean showSeconds, ObservableValue<EDateFormat> dateFormat,
            ObservableValue<ETimeFormat> timeFormat) {
        // A fixed choice is wrapped in a property so that both constructors share one field and
        // one code path.
        this(new SimpleBooleanProperty(showSeconds), dateFormat, timeFormat);
    }

    public ZonedAsLocalDateTimeConverter(ObservableValue<Boolean> showSeconds, ObservableValue<EDateFormat> dateFormat,
            ObservableValue<ETimeFormat> timeFormat) {
        this.showSeconds = showSeconds;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    @Override
    public String toString(ZonedDateTime time) {
        // toLocalDateTime drops the zone without converting, so 10:00 at +02:00 shows as 10:00
        // whatever the system zone.
        return time == null ? "" : formatter().format(time.toLocalDateTime());
    }

    /** Reads a date and time in the format shown; null for a blank or unreadable text. */
    @Override
    public ZonedDateTime fromString(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // The parsed time gets the system zone, so a value from another zone that is shown and
            // read back keeps its clock time but moves to a different instant.
            return LocalDateTime.parse(text.trim(), formatter()).atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private DateTimeFormatter formatter() {
        ETimeFormat time = timeFormat == null || timeFormat.getValue() == null ? ETimeFormat.Format1 : timeFormat.getValue();
        // A null value counts as no seconds.
        boolean seconds = Boolean.TRUE.equals(showSeconds.getValue());
        // The date part always uses the four-digit year and no weekday.
        return DateTimeFormatter.ofPattern(LocalDateConverter.pattern(dateFormat, false, false) + " "
                + (seconds ? time.getPatternWithSeconds() : time.getPattern()));
    }
}
