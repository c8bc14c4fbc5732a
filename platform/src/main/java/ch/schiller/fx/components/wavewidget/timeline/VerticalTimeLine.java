/*
 * Keeps one label per row, reused across setRows calls, and centres each label vertically on its
 * row's position, using TimeLine's minutes:seconds format for the text. setRows stores the
 * positions and updates the labels; layoutChildren then places them.
 */
package ch.schiller.fx.components.wavewidget.timeline;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.Region;

/**
 * A strip beside curves laid out in rows, showing the time (from the recording's start) at which
 * each row begins.
 */
public class VerticalTimeLine extends Region {

    private final List<Label> labels = new ArrayList<>();
    private double[] rowPositions = new double[0];

    public VerticalTimeLine() {
        getStyleClass().add("vertical-time-line");
    }

    /**
     * Sets the rows: the vertical centre of each row in pixels (as on the curves beside) and the
     * time in milliseconds at which it begins.
     */
    public void setRows(double[] rowPositions, int[] rowStartTimes) {
        // Cloned, so later changes to the caller's array cannot shift the stored positions.
        this.rowPositions = rowPositions.clone();
        // Removes surplus labels from both the list and the children, so the two stay in step.
        while (labels.size() > rowStartTimes.length) {
            getChildren().remove(labels.remove(labels.size() - 1));
        }
        while (labels.size() < rowStartTimes.length) {
            Label label = new Label();
            label.getStyleClass().add("time-label");
            labels.add(label);
            getChildren().add(label);
        }
        for (int i = 0; i < rowStartTimes.length; i++) {
            labels.get(i).setText(TimeLine.formatTime(rowStartTimes[i]));
        }
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth() - snappedLeftInset() - snappedRightInset();
        // Stops at the shorter of the label count and the position count, so a label without a
        // position is not placed.
        for (int i = 0; i < labels.size() && i < rowPositions.length; i++) {
            Label label = labels.get(i);
            double height = label.prefHeight(width);
            label.resizeRelocate(snappedLeftInset(), rowPositions[i] - height / 2, width, height);
        }
    }

    @Override
    protected double computePrefWidth(double height) {
        // At least 40 px, or wider if a label needs it.
        double width = 40;
        for (Label label : labels) {
            width = Math.max(width, label.prefWidth(-1));
        }
        return snappedLeftInset() + snappedRightInset() + width;
    }
}
