/*
 * Lays out a horizontal window of step columns, each a step header above its average pane, showing
 * only as many columns as fit the current width. The window starts at the startIndex property
 * supplied by the caller. The browse methods shift it by one and lay out again, and columnCount
 * publishes how many columns fit after each layout. Headers and panes are matched by list index,
 * so the pane list must be at least as long as the header list.
 */
package ch.schiller.recording.exercise.ui;

import java.util.List;

import javafx.beans.binding.NumberExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.GridPane;

/**
 * A grid pane that displays the step headers and average panes.
 */
public class AverageGridPane extends GridPane {

    /**
     * Shared with the caller, so outside changes also move the window, taking effect on the next
     * layout pass.
     */
    private final IntegerProperty startIndex;
    private final IntegerProperty columnCount = new SimpleIntegerProperty(0);
    private final List<AverageStepHeader> stepHeaders;
    private final List<AverageMxNEcgPane> averagePanes;

    /**
     * Creates new instance.
     *
     * @param startIndex the start index.
     * @param stepHeaders the available step headers.
     * @param averagePanes the available average panes.
     */
    public AverageGridPane(final IntegerProperty startIndex, final List<AverageStepHeader> stepHeaders,
            final List<AverageMxNEcgPane> averagePanes) {
        this.stepHeaders = stepHeaders;
        this.averagePanes = averagePanes;
        this.startIndex = startIndex;
    }

    /**
     * Tiny minimum and preferred widths let parents shrink the pane, which then shows fewer
     * columns instead of forcing a wide layout.
     */
    @Override
    protected double computeMinWidth(final double height) {
        return 10;
    }

    @Override
    protected double computePrefWidth(final double height) {
        return 10;
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutChildren() {
        columnCount.set(calcColumnCount());
        // Columns share the width equally, e.g. 900 px with a widest column of 250 gives
        // floor(3.6) = 3 columns of 300 each, if at least three steps exist.
        final double columnWidth = getWidth() / columnCount.get();

        for (int index = 0; index < stepHeaders.size(); index++) {
            AverageStepHeader stepHeader = stepHeaders.get(index);
            AverageMxNEcgPane averagePane = averagePanes.get(index);
            // Entries outside the window are hidden, not removed, and are not laid out; with
            // startIndex 1 and three columns, indexes 1 to 3 fill columns 0 to 2.
            if (index < startIndex.get() || index >= startIndex.get() + columnCount.get()) {
                stepHeader.setVisible(false);
                averagePane.setVisible(false);
            } else {
                // The header gets its preferred height, and the pane gets the remaining height
                // below it.
                final double headerHeight = stepHeader.computePrefHeight(-1);
                final int colIdx = index - startIndex.get();
                stepHeader.setVisible(true);
                averagePane.setVisible(true);
                layoutInArea(stepHeader, colIdx * columnWidth, 0, columnWidth, headerHeight, -1, HPos.LEFT, VPos.CENTER);
                layoutInArea(averagePane, colIdx * columnWidth, headerHeight, columnWidth, getHeight() - headerHeight, -1,
                        HPos.LEFT, VPos.CENTER);
            }
        }
    }

    /**
     * Browses to the previous element.
     */
    public void browsePrevious() {
        startIndex.set(startIndex.get() - 1);
        layoutChildren();
    }

    /**
     * Browses to the next element.
     */
    public void browseNextAction() {
        startIndex.set(startIndex.get() + 1);
        layoutChildren();
    }

    /**
     * Retrieves the startIndex.
     *
     * @return the startIndex.
     */
    public NumberExpression getStartIndex() {
        return startIndex;
    }

    /**
     * Retrieves the columnCount.
     *
     * @return the columnCount.
     */
    public ReadOnlyIntegerProperty columnCountProperty() {
        return columnCount;
    }

    /**
     * Returns at least 1, so the division in layoutChildren never divides by zero, and at most the
     * number of steps.
     */
    private int calcColumnCount() {
        // get the maximum width of the child nodes.
        double columnWidth = 0;
        if (stepHeaders.isEmpty())
            return 1;

        for (int index = 0; index < stepHeaders.size(); index++) {
            // A column must fit the widest header and the widest curve across all steps, so every
            // column gets the same width.
            final double currentWidth =
                    Math.max(stepHeaders.get(index).computePrefWidth(-1), averagePanes.get(index).getCurveWidth());
            columnWidth = Math.max(columnWidth, currentWidth);
        }

        return Math.min(stepHeaders.size(), Math.max(1, (int) Math.floor(getWidth() / columnWidth)));
    }
}
