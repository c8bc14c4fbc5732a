/*
 * Extends the volume-time chart for the FVC test: both lower bounds are moved to -1 and a vertical
 * marker is drawn at x = 1 together with squares for the FEV1 reference and lower limit. The
 * constructor builds the extra nodes, the show-reference listener adds or removes them and
 * triggers a layout, and layoutPlotChildren places them after the base layout has run.
 */
package ch.schiller.recording.spiro.chart;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public final class FvcVtChart extends VtChart {

    private final DoubleProperty fev10Reference = new SimpleDoubleProperty();
    private final DoubleProperty fev10LowerLimit = new SimpleDoubleProperty();
    private final Line oneSecondLine;
    private final Rectangle fev10ReferenceSquare;
    private final Rectangle fev10LowerLimitSquare;

    public FvcVtChart() {
        getStyleClass().add("fvc-vt-chart");
        // Both axes start one unit below zero so the origin is not drawn on the chart edge.
        xLowerBoundProperty().set(-1);
        getYAxis().setLowerBound(-1);

        oneSecondLine = new Line();
        oneSecondLine.getStyleClass().add("one-second-line");

        fev10ReferenceSquare = new Rectangle();
        fev10ReferenceSquare.getStyleClass().add("reference-point");
        // A NaN or infinite value hides the square; the reference and lower-limit squares are
        // toggled separately.
        fev10ReferenceSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fev10Reference.get()), fev10Reference));

        fev10LowerLimitSquare = new Rectangle();
        fev10LowerLimitSquare.getStyleClass().add("lower-limit-point");
        fev10LowerLimitSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fev10LowerLimit.get()), fev10LowerLimit));

        showReferenceProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                getPlotChildren().addAll(oneSecondLine, fev10ReferenceSquare, fev10LowerLimitSquare);
            } else {
                getPlotChildren().removeAll(oneSecondLine, fev10ReferenceSquare, fev10LowerLimitSquare);
            }

            // Relayout so newly added nodes are placed at once.
            layoutPlotChildren();
        });
    }

    public DoubleProperty fev10ReferenceProperty() {
        return fev10Reference;
    }

    public DoubleProperty fev10LowerLimitProperty() {
        return fev10LowerLimit;
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();

        // The marker spans the chart's full local height at the display position of x = 1 and is
        // sent behind the other plot children.
        oneSecondLine.setStartX(getXAxis().getDisplayPosition(1));
        oneSecondLine.setEndX(oneSecondLine.getStartX());
        oneSecondLine.setStartY(getBoundsInLocal().getMinY());
        oneSecondLine.setEndY(getBoundsInLocal().getMaxY());
        oneSecondLine.toBack();

        // Squares are moved only for finite values; a hidden square keeps its last position.
        if (Double.isFinite(fev10Reference.get())) {
            configure2x2Rectangle(fev10ReferenceSquare, new Point2D(1, fev10Reference.get()));
        }

        if (Double.isFinite(fev10LowerLimit.get())) {
            configure2x2Rectangle(fev10LowerLimitSquare, new Point2D(1, fev10LowerLimit.get()));
        }
    }
}
