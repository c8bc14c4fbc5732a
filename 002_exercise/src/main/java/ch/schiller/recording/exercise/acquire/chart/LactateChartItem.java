/*
 * Draws one lactate measurement as a circle on an XY chart. It places the circle by passing the
 * event's timestamp and converted lactate value through the two supplied axes. A transparent
 * rectangle laid over the circle widens the area that reacts to the mouse. Listeners on the axes'
 * width and height queue a fresh layout whenever either axis resizes, so the circle follows the
 * new scale.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.pdms.model.event.LactateEvent;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

public final class LactateChartItem extends Group {
    /**
     * Pixels added on every side of the circle's stroke width to build the hit area.
     */
    private static final int ADDITIONAL_CLICK_SIZE = 8;

    private final Circle circle = new Circle();
    private final Rectangle mouseClickRectangle = new Rectangle(); // invisible rect that provides additional space for mouse interaction
    private final LactateEvent lactateEvent;
    private final NumberAxis xAxis;
    private final NumberAxis yAxis;

    public LactateChartItem(final LactateEvent lactateEvent, final NumberAxis xAxis, final NumberAxis yAxis) {
        this.lactateEvent = lactateEvent;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        circle.getStyleClass().add("lactate-circle");
        getChildren().addAll(circle, mouseClickRectangle);

        // redraw the circle whenever an axis changes
        xAxis.widthProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::layoutChildren));
        // The relayout is queued with runLater rather than run inside the size-change callback
        // itself.
        yAxis.heightProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::layoutChildren));
    }

    @Override
    protected void layoutChildren() {
        setLayoutX(0);
        setLayoutY(0);

        circle.setLayoutX(0);
        circle.setLayoutY(0);
        // Both coordinates come from the axes' own value-to-pixel mapping, so the circle is
        // correct only for the axis sizes at the time this runs.
        circle.setCenterX(xAxis.getDisplayPosition(lactateEvent.getTimestamp()));
        circle.setCenterY(yAxis.getDisplayPosition(lactateEvent.getConvertedLactateMeasurement().doubleValue()));

        mouseClickRectangle.setLayoutX(0);
        mouseClickRectangle.setLayoutY(0);
        // With center 100 and stroke width 2, the hit rectangle starts at 100 - 1 - 8 = 91 and is
        // 2 + 16 = 18 wide.
        mouseClickRectangle.setX(circle.getCenterX() - (circle.getStrokeWidth() / 2.0) - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setY(circle.getCenterY() - (circle.getStrokeWidth() / 2.0) - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setWidth(circle.getStrokeWidth() + (2 * ADDITIONAL_CLICK_SIZE));
        mouseClickRectangle.setHeight(circle.getStrokeWidth() + circle.getStrokeWidth() + (2 * ADDITIONAL_CLICK_SIZE));
        // A transparent fill still takes part in mouse picking, unlike a null fill.
        mouseClickRectangle.setFill(Color.TRANSPARENT);

        layout();
    }

    @Override
    public void toFront() {
        super.toFront();
    }
}
