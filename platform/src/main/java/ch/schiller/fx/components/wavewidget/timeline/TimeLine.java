/*
 * Draws a horizontal scroll bar for a recording: a fixed-width label with the start time on the
 * left, one with the whole duration on the right, and between them a track. On the track, a
 * thumb's width and position are the displayed length and the start time as fractions of the
 * duration. The three integer properties are the shared state: any change requests a new layout,
 * and layoutChildren recomputes the labels, track and thumb from them. Mouse presses and drags
 * turn the pointer's x into a start time that centres the displayed part on it, clamped so the
 * displayed part stays inside the recording.
 */
package ch.schiller.fx.components.wavewidget.timeline;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A bar below the curves that shows which part of a recording is displayed: the track stands for
 * the whole duration and the thumb for the displayed part. Clicking or dragging on it moves the
 * start time. All times are in milliseconds. It hides itself while everything fits, unless
 * showAlways is set.
 */
public class TimeLine extends Region {

    private static final double TRACK_HEIGHT = 8;
    private static final double MIN_THUMB_WIDTH = 6;
    /**
     * Width reserved for each of the two time labels; the track spans what is left between them.
     */
    private static final double LABEL_WIDTH = 60;

    private final IntegerProperty startTime = new SimpleIntegerProperty(this, "startTime");
    private final IntegerProperty duration = new SimpleIntegerProperty(this, "duration");
    private final IntegerProperty displayedDuration = new SimpleIntegerProperty(this, "displayedDuration");
    private final BooleanProperty showAlways = new SimpleBooleanProperty(this, "showAlways");

    private final Rectangle track = new Rectangle();
    private final Rectangle thumb = new Rectangle();
    private final Label startLabel = new Label();
    private final Label durationLabel = new Label();

    public TimeLine() {
        getStyleClass().add("time-line");
        track.getStyleClass().add("track");
        track.setFill(Color.web("#d9dee3"));
        thumb.getStyleClass().add("thumb");
        thumb.setFill(Color.web("#6a7c8e"));
        startLabel.getStyleClass().add("time-label");
        durationLabel.getStyleClass().add("time-label");
        getChildren().addAll(track, thumb, startLabel, durationLabel);

        // Shown only when the recording is longer than the displayed part or showAlways is set.
        // Managed follows visible, so a hidden bar takes no space in its parent's layout.
        visibleProperty().bind(showAlways.or(duration.greaterThan(displayedDuration)));
        managedProperty().bind(visibleProperty());
        // Each of the three values changes a label or moves the thumb, so each change triggers a
        // new layout pass.
        startTime.addListener(o -> requestLayout());
        duration.addListener(o -> requestLayout());
        displayedDuration.addListener(o -> requestLayout());

        addEventHandler(MouseEvent.MOUSE_PRESSED, this::moveTo);
        addEventHandler(MouseEvent.MOUSE_DRAGGED, this::moveTo);
    }

    /** Start of the displayed part. */
    public IntegerProperty startTimeProperty() {
        return startTime;
    }

    /** Length of the whole recording. */
    public IntegerProperty durationProperty() {
        return duration;
    }

    /** Length of the part the curves show at once. */
    public IntegerProperty displayedDurationProperty() {
        return displayedDuration;
    }

    public BooleanProperty showAlwaysProperty() {
        return showAlways;
    }

    /** The latest start time that still fills the display, never below 0. */
    public int getMaxStartTime() {
        return Math.max(0, duration.get() - displayedDuration.get());
    }

    /** Moves the displayed part one page to the left (earlier) or right, staying within the recording. */
    public void scroll(boolean left) {
        // At least 1 ms, so a zero displayed duration still moves. Example: start 20000, displayed
        // 10000 and duration 25000, scrolling right, give 30000, clamped to the maximum start of
        // 15000.
        int page = Math.max(1, displayedDuration.get());
        int target = startTime.get() + (left ? -page : page);
        startTime.set(clamp(target));
    }

    private int clamp(int time) {
        return Math.max(0, Math.min(getMaxStartTime(), time));
    }

    private void moveTo(MouseEvent event) {
        double width = trackWidth();
        // With no track room or an empty recording, a position cannot be mapped to a time.
        if (width <= 0 || duration.get() <= 0) {
            return;
        }
        // The pointer's fraction of the track times the duration, less half the displayed part, so
        // the click lands in the middle of the displayed part. A 400 px track with the pointer 200
        // px into it, duration 60000 and displayed 10000 give 30000 - 5000 = 25000.
        double time = (event.getX() - LABEL_WIDTH) / width * duration.get() - displayedDuration.get() / 2d;
        startTime.set(clamp((int) Math.round(time)));
        event.consume();
    }

    private double trackWidth() {
        // The whole width less both labels and the insets. It may go negative in a narrow bar;
        // moveTo then rejects it and layoutChildren raises it to 0.
        return getWidth() - 2 * LABEL_WIDTH - snappedLeftInset() - snappedRightInset();
    }

    @Override
    protected void layoutChildren() {
        double left = snappedLeftInset();
        double top = snappedTopInset();
        double height = getHeight() - top - snappedBottomInset();
        double width = Math.max(0, trackWidth());
        startLabel.setText(formatTime(startTime.get()));
        durationLabel.setText(formatTime(duration.get()));
        startLabel.resizeRelocate(left, top, LABEL_WIDTH, height);
        durationLabel.resizeRelocate(left + LABEL_WIDTH + width, top, LABEL_WIDTH, height);

        double trackY = top + (height - TRACK_HEIGHT) / 2;
        track.setX(left + LABEL_WIDTH);
        track.setY(trackY);
        track.setWidth(width);
        track.setHeight(TRACK_HEIGHT);

        // The denominator is at least 1, which avoids dividing by zero. Taking the larger of the
        // two durations keeps the thumb inside the track when the displayed part exceeds the
        // recording.
        int total = Math.max(1, Math.max(duration.get(), displayedDuration.get()));
        // The thumb's width is the displayed fraction of the track, never below MIN_THUMB_WIDTH,
        // so it stays visible: 400 px with 10000 of 60000 ms gives about 66.7 px.
        double thumbWidth = Math.max(MIN_THUMB_WIDTH, width * Math.min(1, displayedDuration.get() / (double) total));
        double thumbX = width * Math.max(0, startTime.get()) / total;
        // Keeps the thumb's right edge inside the track, which matters when the minimum width
        // makes the thumb wider than its fraction.
        thumb.setX(left + LABEL_WIDTH + Math.min(thumbX, Math.max(0, width - thumbWidth)));
        thumb.setY(trackY);
        thumb.setWidth(thumbWidth);
        thumb.setHeight(TRACK_HEIGHT);
    }

    @Override
    protected double computePrefHeight(double width) {
        // At least 24 px tall, or the label's own height if that is taller.
        return snappedTopInset() + snappedBottomInset() + Math.max(24, startLabel.prefHeight(-1));
    }

    @Override
    protected double computePrefWidth(double height) {
        return 2 * LABEL_WIDTH + 100;
    }

    /** Formats milliseconds as minutes and seconds, e.g. 75000 as 1:15. */
    static String formatTime(int timeInMs) {
        // Negative times show as 0:00; minutes are not wrapped into hours, so 3600000 shows as
        // 60:00.
        int seconds = Math.max(0, timeInMs) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
