/*
 * Creates grid column and row constraints that each set one property and leave the others at the
 * JavaFX defaults.
 */
package ch.schiller.ui;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/** Shorthands for grid constraints. */
public final class UIUtils {

    private UIUtils() {
    }

    /** A column that grows as the priority says. */
    public static ColumnConstraints newColConstraint(Priority hgrow) {
        // A new object on every call, so the result can be changed without affecting other
        // columns.
        ColumnConstraints constraints = new ColumnConstraints();
        constraints.setHgrow(hgrow);
        return constraints;
    }

    /** A column that takes the given percentage of the grid's width. */
    public static ColumnConstraints newColConstraint(double percentWidth) {
        ColumnConstraints constraints = new ColumnConstraints();
        // The value is a share of the grid's width, not pixels: 25 takes a quarter of it.
        constraints.setPercentWidth(percentWidth);
        return constraints;
    }

    /** A row that grows as the priority says. */
    public static RowConstraints newRowConstraint(Priority vgrow) {
        RowConstraints constraints = new RowConstraints();
        // A new object on every call, like the column variants.
        constraints.setVgrow(vgrow);
        return constraints;
    }

    /** A row that takes the given percentage of the grid's height. */
    public static RowConstraints newRowConstraint(double percentHeight) {
        RowConstraints constraints = new RowConstraints();
        // The value is a share of the grid's height, not pixels.
        constraints.setPercentHeight(percentHeight);
        return constraints;
    }
}
