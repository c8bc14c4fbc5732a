/*
 * A time span with start and end values; for example, 300 to 1200 gives a duration of 900.
 */
package ch.schiller.recording.rescue.analyze;

public interface Interval {
    int getStartTime();
    int getEndTime();
    default int getDuration() {
        return getEndTime() - getStartTime();
    }
}
