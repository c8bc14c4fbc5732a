/*
 * Holds a start and an end time in milliseconds that are set one at a time through setters and
 * read through the Interval getters. createCopy gives a separate object with the same two values,
 * so later setter calls on one do not change the other.
 */
package ch.schiller.recording.rescue.analyze;

/**
 * A span of a rescue recording in milliseconds from its start, e.g. an AED analysis or a time with
 * the defibrillator electrodes disconnected.
 */
public class AedInterval implements Interval {
    /**
     * Both times stay 0 until their setters run, so a fresh interval spans 0 to 0.
     */
    private int startTime;
    private int endTime;

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    @Override
    public int getStartTime() {
        return startTime;
    }

    @Override
    public int getEndTime() {
        return endTime;
    }

    public AedInterval createCopy() {
        AedInterval copy = new AedInterval();
        copy.setStartTime(startTime);
        copy.setEndTime(endTime);
        return copy;
    }

    @Override
    public String toString() {
        return "AedInterval{startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
