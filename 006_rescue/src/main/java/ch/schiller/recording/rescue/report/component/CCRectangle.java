/*
 * Describes one coloured bar of the CPR timeline: a millisecond span that must lie within a single
 * minute, the minute it belongs to, and a fill colour chosen once from its type. Rejecting spans
 * that cross a minute boundary is what lets each bar be drawn on exactly one line.
 */
package ch.schiller.recording.rescue.report.component;

import java.awt.Color;

public class CCRectangle {
    private final int startTime;
    private final int endTime;
    private final Color color;

    public CCRectangle(int startTime, int endTime, ECCRectangleType type) {
        // The end is exclusive, so end - 1 is compared: start 59000 with end 60000 gives minute 0
        // on both sides and passes, while end 60001 gives minute 1 and throws.
        if (!(((startTime / 1000) / 60) == ((endTime - 1) / 1000 / 60))) {
            throw new IllegalArgumentException(String.format("A cc rectangle must have start and end time in the same minute. Otherwise the rectangle would be drawn on multiple lines. (%s/%s)", startTime, endTime));
        }

        this.startTime = startTime;
        this.endTime = endTime;
        this.color = getColor(type);
    }

    public int getLineIndex() {
        // Same minute number as the constructor check, e.g. start 125000 gives row 2.
        return (startTime / 60) / 1000;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return endTime - startTime;
    }

    private Color getColor(ECCRectangleType type) {
        switch (type) {
            case Adequate:
                return new Color(196, 223, 155);
            case Inaccurate:
                return new Color(255, 220, 98);
            case Bad:
                return new Color(242, 109, 125);
            case Analysis:
                return new Color(125, 167, 217);
            case ElectrodeDisconnected:
                return new Color(178, 178, 178);
            case None:
                return new Color(235, 235, 235);
            default:
                throw new IllegalArgumentException("Type not supported:" + type);
        }
    }

    public Color getColor() {
        return color;
    }
}
