/*
 * Chooses between elapsed-time labels and time-of-day labels for a time axis. Two static helpers
 * do the formatting, and the time-of-day helper falls back to the elapsed one when no start time
 * is known.
 */
package ch.schiller.ecg.pdms.model;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * How times on a time scale are shown: relative to the recording start (elapsed time, for example 01:02:03) or as
 * the time of day (the start plus the elapsed time, in the station's time zone).
 */
public enum ETimeScaleFormat {
    Relative, Absolute;

    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call.
     */
    private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** An elapsed time as H:mm:ss when it reaches an hour, else as mm:ss; negative times get a minus sign. */
    public static String formatTime(long millis) {
        // Formats the absolute value and puts the sign in front: -3723000 gives "-1:02:03" and
        // 65000 gives "01:05". Leftover milliseconds are dropped, so 1999 gives "00:01".
        Duration d = Duration.ofMillis(Math.abs(millis));
        String sign = millis < 0 ? "-" : "";
        long hours = d.toHours();
        if (hours > 0) {
            return String.format("%s%d:%02d:%02d", sign, hours, d.toMinutesPart(), d.toSecondsPart());
        }
        return String.format("%s%02d:%02d", sign, d.toMinutes(), d.toSecondsPart());
    }

    /** The time of day (HH:mm:ss, station time zone) that lies the given milliseconds after the start. */
    public static String formatMillisecondsAsTime(ZonedDateTime recordingStart, long millis) {
        if (recordingStart == null) {
            return formatTime(millis);
        }
        // Moves the time into the system zone before formatting, so a start of 08:00:00 in that
        // zone plus 90000 ms gives "08:01:30".
        return TIME_OF_DAY.format(recordingStart.plus(Duration.ofMillis(millis)).withZoneSameInstant(ZoneId.systemDefault()));
    }
}
