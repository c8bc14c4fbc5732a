/*
 * Turns scroll events into scale changes or time line moves. A scroll counts as horizontal when it
 * has any touch point or when its x delta outweighs its y delta. Horizontal scrolls shift the time
 * line's start time; vertical ones step the speed or the amplitude, with the step's direction
 * given by the sign of the y delta.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.fx.components.wavewidget.ICurveGroupController;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;

import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;

/**
 * Scrolling on a wave widget: the mouse wheel changes the amplitude (with Ctrl the speed) through the
 * scale tool; a horizontal or touch scroll moves the time line, when one is given and there is data.
 */
public class WaveWidgetScrollHandler implements EventHandler<ScrollEvent> {

    private final CurveGroupLayer curveGroup;
    private final ICurveGroupController controller;
    private final ScaleChangeTool scaleChangeTool;
    private final TimeLine timeLine;

    /** Scrolling changes only the scale. */
    public WaveWidgetScrollHandler(ScaleChangeTool scaleChangeTool) {
        this(null, null, scaleChangeTool, null);
    }

    public WaveWidgetScrollHandler(CurveGroupLayer curveGroup, ICurveGroupController controller,
            ScaleChangeTool scaleChangeTool, TimeLine timeLine) {
        this.curveGroup = curveGroup;
        this.controller = controller;
        this.scaleChangeTool = scaleChangeTool;
        this.timeLine = timeLine;
    }

    @Override
    public void handle(ScrollEvent event) {
        boolean horizontal = event.getTouchCount() > 0 || Math.abs(event.getDeltaX()) > Math.abs(event.getDeltaY());
        if (horizontal) {
            scrollTime(event.getDeltaX());
        } else if (event.getDeltaY() != 0 && !event.isInertia() && scaleChangeTool != null) {
            if (event.isControlDown()) {
                scaleChangeTool.changeSpeed(event.getDeltaY() > 0);
            } else {
                scaleChangeTool.changeAmplitude(event.getDeltaY() > 0);
            }
        }
        // Consumed in every case, even when nothing changes.
        event.consume();
    }

    private void scrollTime(double deltaX) {
        // The one-argument constructor leaves these null, so its horizontal scrolls never move the
        // time.
        if (timeLine == null || curveGroup == null || controller == null || controller.getSampleData() == null) {
            return;
        }
        int delta = (int) Math.round(curveGroup.getPixelInMilliseconds(deltaX));
        // The content follows the pointer: a positive delta moves the start earlier, e.g. a start
        // of 1000 ms and a delta of 400 ms give 600. The result is clamped to [0,
        // getMaxStartTime()].
        int start = timeLine.startTimeProperty().get() - delta;
        timeLine.startTimeProperty().set(Math.max(0, Math.min(timeLine.getMaxStartTime(), start)));
    }
}
