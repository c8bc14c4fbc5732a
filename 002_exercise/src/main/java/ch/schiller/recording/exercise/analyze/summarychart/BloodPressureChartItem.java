/*
 * Draws one blood pressure reading as a vertical line from the diastolic to the systolic value at
 * the event time, with a circle at each end. The constructor picks CSS classes by whether the
 * reading is manual or from the device, and throws for any other event type. layoutChildren
 * recomputes every position from the axes, so the item follows axis changes. It also sizes a
 * transparent rectangle around the line to give a larger mouse target.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.ecg.pdms.model.event.NIBPEvent;

import javafx.scene.Group;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public class BloodPressureChartItem
    extends Group
{
    /**
     * Extra pixels added on each side of the line and circles to enlarge the click target.
     */
    private static final int ADDITIONAL_CLICK_SIZE = 5;

    private final NIBPEvent nibpEvent;
    private final NumberAxis xAxis;
    private final NumberAxis yAxis;

    private final Line bpLine;
    private final Circle systolic;
    private final Circle diastolic;

    private final Rectangle mouseClickRectangle;

    public BloodPressureChartItem(NumberAxis xAxis, NumberAxis yAxis, NIBPEvent nibpEvent)
    {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.nibpEvent = nibpEvent;

        bpLine = new Line();
        systolic = new Circle();
        diastolic = new Circle();
        mouseClickRectangle = new Rectangle();

        switch (nibpEvent.getEventType())
        {
            case MANUAL_NIBP:
                bpLine.getStyleClass().add("manual-bloodpressure-line");
                systolic.getStyleClass().add("manual-bloodpressure-circle");
                diastolic.getStyleClass().add("manual-bloodpressure-circle");
                break;

            case DEVICE_NIBP:
                bpLine.getStyleClass().add("device-bloodpressure-line");
                systolic.getStyleClass().add("device-bloodpressure-circle");
                diastolic.getStyleClass().add("device-bloodpressure-circle");
                break;

            default:
                throw new IllegalStateException("Unknown bloodpressure eventtype");
        }

        getChildren().addAll(bpLine, systolic, diastolic, mouseClickRectangle);
    }

    @Override
    public void layoutChildren()
    {
        // The group and its children are pinned to 0 so axis display positions serve as absolute
        // coordinates within the plot.
        setLayoutX(0);
        setLayoutY(0);

        bpLine.setLayoutX(0);
        bpLine.setLayoutY(0);
        bpLine.setStartX(xAxis.getDisplayPosition(nibpEvent.getTimestamp()));
        bpLine.setStartY(yAxis.getDisplayPosition(nibpEvent.getDiastolic()));
        bpLine.setEndX(xAxis.getDisplayPosition(nibpEvent.getTimestamp()));
        bpLine.setEndY(yAxis.getDisplayPosition(nibpEvent.getSystolic()));

        systolic.setLayoutX(0);
        systolic.setLayoutY(0);
        systolic.setCenterX(xAxis.getDisplayPosition(nibpEvent.getTimestamp()));
        systolic.setCenterY(yAxis.getDisplayPosition(nibpEvent.getSystolic()));

        diastolic.setLayoutX(0);
        diastolic.setLayoutY(0);
        diastolic.setCenterX(xAxis.getDisplayPosition(nibpEvent.getTimestamp()));
        diastolic.setCenterY(yAxis.getDisplayPosition(nibpEvent.getDiastolic()));

        mouseClickRectangle.setLayoutX(0);
        mouseClickRectangle.setLayoutY(0);
        // The rectangle starts at the systolic end, which is the upper one while systolic is the
        // higher value. Example: stroke 2, systolic at y 100, diastolic at y 160 gives y 94,
        // height 60+2+10=72 (down to 166), and width 2+10=12.
        mouseClickRectangle.setX(bpLine.getStartX() - systolic.getStrokeWidth() / 2 - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setY(bpLine.getEndY() - systolic.getStrokeWidth() / 2 - ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setWidth(systolic.getStrokeWidth() + ADDITIONAL_CLICK_SIZE + ADDITIONAL_CLICK_SIZE);
        mouseClickRectangle.setHeight(Math.abs(bpLine.getEndY() - bpLine.getStartY()) + systolic.getStrokeWidth() + ADDITIONAL_CLICK_SIZE + ADDITIONAL_CLICK_SIZE);
        // Transparent, so it stays invisible while still covering the hit area.
        mouseClickRectangle.setFill(Color.TRANSPARENT);

        layout();
    }
}
