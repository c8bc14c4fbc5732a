/*
 * Marks a lactate event that has no value with a question mark. The mark sits horizontally at the
 * event's timestamp on the x axis and at a fixed height, with a transparent rectangle around it as
 * a larger mouse target. The y axis is not used for placement; its height listener only triggers a
 * relayout, like the x axis width listener.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.pdms.model.event.LactateEvent;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public final class MissingLactateChartItem extends Group {
    private static final int ADDITIONAL_CLICK_SIZE = 8;

    private final Text text = new Text("?");
    private final Rectangle mouseClickRectangle = new Rectangle(); // invisible rect that provides additional space for mouse interaction
    private final LactateEvent lactateEvent;
    private final NumberAxis xAxis;

    public MissingLactateChartItem(final LactateEvent lactateEvent, final NumberAxis xAxis, final NumberAxis yAxis) {
        this.lactateEvent = lactateEvent;
        this.xAxis = xAxis;

        text.getStyleClass().add("lactate-text");
        getChildren().addAll(text, mouseClickRectangle);

        // redraw the text whenever an axis changes
        xAxis.widthProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::layoutChildren));
        yAxis.heightProperty().addListener((obs, oldValue, newValue) -> Platform.runLater(this::layoutChildren));
    }

    @Override
    protected void layoutChildren() {
        setLayoutX(0);
        setLayoutY(0);

        text.setLayoutX(0);
        text.setLayoutY(0);
        text.setX(xAxis.getDisplayPosition(lactateEvent.getTimestamp()));
        // Text y is a baseline by default, so the mark sits just above 18 whatever the lactate
        // scale is.
        text.setY(18); // fixed vertical position

        mouseClickRectangle.setLayoutX(0);
        mouseClickRectangle.setLayoutY(0);
        // The hit rectangle is anchored at the text origin, not its glyph bounds: with x 50 and
        // stroke width 1, it starts at 41.5 and is 17 wide.
        mouseClickRectangle.setX(text.getX() - (text.getStrokeWidth() / 2.0) - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setY(text.getY() - (text.getStrokeWidth() / 2.0) - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setWidth(text.getStrokeWidth() + (2 * ADDITIONAL_CLICK_SIZE));
        mouseClickRectangle.setHeight(text.getStrokeWidth() + text.getStrokeWidth() + (2 * ADDITIONAL_CLICK_SIZE));
        mouseClickRectangle.setFill(Color.TRANSPARENT);

        layout();
    }

    @Override
    public void toFront() {
        super.toFront();
    }
}
