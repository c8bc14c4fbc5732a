/*
 * Holds an immutable pair of start and end times in milliseconds, fixed by the constructor exactly
 * as given and read through the Interval getters.
 */
package ch.schiller.recording.rescue.analyze;

/**
 * A span between a RESUSCITATION_START and its RESUSCITATION_END event, in milliseconds from the
 * recording start.
 */
public final class ResuscitationInterval implements Interval {
    private final int startTime;
    private final int endTime;

    public ResuscitationInterval(int startTime, int endTime) {
        this.startTime = startTime;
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

    @Override
    public String toString() {
        return "ResuscitationInterval{startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
