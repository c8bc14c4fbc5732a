/*
 * Holds one section's start and end time and its colour, fixed at construction.
 */
package ch.schiller.fx.components.wavewidget.timeline;

import javafx.scene.paint.Color;

/** A stretch of a recording's time line, in milliseconds, shown in one colour. */
public final class ColorSection {

    private final int startTime;
    private final int endTime;
    private final Color color;

    public ColorSection(int startTime, int endTime, Color color) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
    }
}
