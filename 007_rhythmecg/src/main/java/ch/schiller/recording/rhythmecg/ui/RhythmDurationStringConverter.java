/*
 * Turns a whole number of seconds into display text for rhythm durations; converting the other way
 * is not supported.
 */
package ch.schiller.recording.rhythmecg.ui;

import ch.schiller.commons.I18N;

import java.time.Duration;

import javafx.util.StringConverter;

public final class RhythmDurationStringConverter extends StringConverter<Integer> {

    @Override
    public String toString(final Integer durationInSeconds) {
        final var rhythmDuration = Duration.ofSeconds(durationInSeconds);
        final var minutes = rhythmDuration.toMinutes();
        // Seconds left after whole minutes are taken out, e.g. 90 gives 1 minute and 30 seconds.
        final var seconds = rhythmDuration.minusMinutes(minutes).toMillis() / 1000;
        // Under a minute only seconds are shown with the translated unit, e.g. 45 gives "45" plus
        // that unit, and exact minutes such as 120 give "2" plus the minutes unit.
        if (minutes == 0) {
            return String.format("%d %s", seconds, I18N.translate(RhythmDurationStringConverter.class, "rhythm.duration.unit.seconds"));
        }
        if (seconds == 0) {
            return String.format("%d %s", minutes, I18N.translate(RhythmDurationStringConverter.class, "rhythm.duration.unit.minutes"));
        }
        // Mixed values use minutes and two-digit seconds, e.g. 90 gives "1:30" and 65 gives
        // "1:05".
        return String.format("%d:%02d", minutes, seconds);
    }

    @Override
    public Integer fromString(final String string) {
        // Parsing text back always throws.
        throw new UnsupportedOperationException();
    }
}
