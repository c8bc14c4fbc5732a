/*
 * Plots lactate measurements over exercise time and lets the user edit them in a dialog. When the
 * bound event list changes, a listener guarded by EventListUtils::equals rescales the x axis and
 * rebuilds the plot. The rebuild draws markers for measured and for missing values, a line through
 * the measured ones and background rectangles for the exercise steps. An edit replaces the model's
 * latest event list with an edited copy, which flows back through the binding and triggers the
 * rebuild. The list is bound only between onResume and onPause, and scrolling switches the y
 * range.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.commons.fx.EqualityGuardChangeListener;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.fx.components.dialog.LactateDialog;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.ui.TimeAxisConverter;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Rectangle;

public final class LactateChart extends LineChart<Number, Number> implements ILifecycleComponent {

    /**
     * Follows the model's latest event list while resumed and is null before the first onResume.
     * Each builder below treats null as clearing its nodes and drawing nothing, and
     * updateXAxisScale treats it as duration 0.
     */
    private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
    /**
     * Markers are kept in lists so a rebuild can remove them from the plot children, and so each
     * layout pass can reposition them and bring them to the front. This list holds measured values
     * and missingItems holds events whose measurement is -1.
     */
    private final ObservableList<LactateChartItem> lactateItems = FXCollections.observableArrayList();
    private final ObservableList<MissingLactateChartItem> missingItems = FXCollections.observableArrayList();
    /**
     * Step background bands, kept for the same removal and layout reasons as the marker lists.
     */
    private final List<TimeRectangle> stepTypeRectangles = new ArrayList<>();
    /**
     * Starts at the widest range, 0 to 20; the y-axis bounds and tick unit are bound to it.
     */
    private final ObjectProperty<ELactateChartScale> scale = new SimpleObjectProperty<>(ELactateChartScale._20);
    /**
     * Edit mode shows the measured markers and turns on clicks, the hand cursor and the glow on
     * markers. It also disables the step rectangles.
     */
    private final BooleanProperty editable = new SimpleBooleanProperty();

    private final IExerciseEcgModel dataModel;

    public LactateChart(IExerciseEcgModel dataModel) {
        super(new NumberAxis(), new NumberAxis());

        this.dataModel = dataModel;
        getStyleClass().add("lactate-chart");
        // Starts with an empty list so createLactateSeries can clear it and set the single series.
        setData(FXCollections.observableArrayList());
        setAnimated(false);
        setCreateSymbols(false);
        setId("LactateChart");

        getXAxis().setAnimated(false);
        // The x range starts fixed at 0 to 10; updateXAxisScale recomputes the upper bound and
        // tick unit whenever the event list changes.
        getXAxis().setLowerBound(0);
        getXAxis().setUpperBound(10d);
        getXAxis().setTickLabelFormatter(new TimeAxisConverter(getXAxis()));
        getXAxis().setAutoRanging(false);

        getYAxis().setAnimated(false);
        getYAxis().setAutoRanging(false);
        // Because these axis values are bound, a scale change takes effect at once: the tick
        // becomes 1, 2 or 5 and the upper bound 5, 10 or 20, with the lower bound always 0.
        getYAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
        getYAxis().lowerBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
        getYAxis().upperBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));

        // The x-axis bounds are updated before anything is rebuilt. Then each of the four builders
        // clears its old nodes and redraws from newValue.
        eventList.addListener(new EqualityGuardChangeListener<>(EventListUtils::equals, (obs, oldValue, newValue) -> {
            updateXAxisScale();
            createLactateItems(newValue);
            createMissingLactateItems(newValue);
            createLactateSeries(newValue);
            buildStepTypeRectangles(newValue);
        }));

        setOnScroll(event -> onScroll((ScrollEvent) event));
        // Toggling edit mode brings every marker to the front again, so the markers stay above the
        // step rectangles and can receive clicks.
        editable.addListener((observable, oldValue, newValue) -> lactateItems.forEach(LactateChartItem::toFront));
        editable.addListener((observable, oldValue, newValue) -> missingItems.forEach(MissingLactateChartItem::toFront));
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    @Override
    public final NumberAxis getXAxis() {
        return (NumberAxis) super.getXAxis();
    }

    @Override
    public final NumberAxis getYAxis() {
        return (NumberAxis) super.getYAxis();
    }

    @Override
    public void onResume() {
        // Binding gives eventList the model's current list at once, which fires the listener and
        // builds the chart. Unbinding in onPause keeps the last list, and therefore the drawing,
        // in place.
        eventList.bind(dataModel.latestEventListProperty());
    }

    @Override
    public void onPause() {
        eventList.unbind();
    }

    @Override
    protected void layoutPlotChildren() {
        // The marker and rectangle nodes are repositioned after the series layout from the current
        // axes, so they follow changes in axis range and size.
        super.layoutPlotChildren();

        lactateItems.forEach(LactateChartItem::layoutChildren);
        missingItems.forEach(MissingLactateChartItem::layoutChildren);
        stepTypeRectangles.forEach(TimeRectangle::layout);

        // bring the lactate items in front of the step rectangles, so they can be clicked
        lactateItems.forEach(LactateChartItem::toFront);
        missingItems.forEach(MissingLactateChartItem::toFront);
    }

    /**
     * Opens the editor for the lactate event nearest in time to a click. The click's scene
     * position is converted to x-axis local coordinates and then to an axis value, truncated to
     * int.
     */
    public void showLactateDialog(final MouseEvent mouseEvent) {
        // if not in edit mode, ignore clicks
        if (editable.not().get() || eventList.get() == null || eventList.get().getEvents(EEventType.LACTATE).isEmpty()) {
            return;
        }

        // get click position relative to the chart
        final Point2D mouseSceneCoords = new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY());
        final double x = getXAxis().sceneToLocal(mouseSceneCoords).getX();
        final int clickTime = getXAxis().getValueForDisplay(x).intValue();

        // get previous or next lactate event
        final Event previous = eventList.get().getPreviousEvent(EEventType.LACTATE, clickTime);
        final Event next = eventList.get().getNextEvent(EEventType.LACTATE, clickTime);

        // if no event found, ignore click
        if (previous == null && next == null) {
            return;
        }

        // check which lactate event is closer to the click position
        if (previous != null && next != null) {
            if (clickTime - previous.getTimestamp() > next.getTimestamp() - clickTime) {
                showLactateDialog((LactateEvent) next);
            } else {
                showLactateDialog((LactateEvent) previous);
            }
        } else if (previous != null) {
            showLactateDialog((LactateEvent) previous);
        } else {
            showLactateDialog((LactateEvent) next);
        }
    }

    /**
     * Shows the editor modally and acts on the button pressed. OK_DONE replaces the event, and
     * NEXT_FORWARD saves only if something changed and then opens the following lactate event.
     * OTHER deletes the event, and any other button or no response changes nothing.
     */
    public void showLactateDialog(final LactateEvent lactateEvent) {
        final LactateDialog lactateDialog = new LactateDialog(true, lactateEvent);
        lactateDialog.showDialogAndWait().ifPresent(response -> {
                    switch (response.getButtonData()) {
                        case OK_DONE: {
                            // The model's list is never changed in place: edits go into a mutable
                            // copy, and setting the immutable copy back on the model fires
                            // eventList's listener while the chart is resumed. This branch
                            // replaces the event even when nothing was changed.
                            final IMutableEventList eventList = dataModel.latestEventListProperty().get().cloneMutable();
                            eventList.remove(lactateEvent);
                            // The timestamp is kept, so the edited value stays at the same place
                            // on the time axis.
                            final LactateEvent newLactateEvent = new LactateEvent(
                                    lactateEvent.getTimestamp(),
                                    lactateDialog.getLactate(),
                                    lactateDialog.getDescription());
                            eventList.add(newLactateEvent);
                            dataModel.latestEventListProperty().set(eventList.cloneImmutable());
                            break;
                        }
                        case NEXT_FORWARD: {
                            // fetch the next lactate event
                            final List<Event> lactateEvents = this.eventList.get().getEvents(EEventType.LACTATE);

                            final LactateEvent next;
                            if (lactateEvents.size() < 2) {
                                next = null;
                            } else if (lactateEvents.indexOf(lactateEvent) + 1 >= lactateEvents.size()) {
                                next = (LactateEvent) lactateEvents.get(0);
                            } else {
                                next = (LactateEvent) lactateEvents.get(lactateEvents.indexOf(lactateEvent) + 1);
                            }

                            // create the new lactate and save it
                            // but only if it is not equal to the old lactate
                            final LactateEvent newLactateEvent = new LactateEvent(
                                    lactateEvent.getTimestamp(),
                                    lactateDialog.getLactate(),
                                    lactateDialog.getDescription());

                            // only save the event if data has changed
                            if (!Objects.equals(lactateEvent, newLactateEvent)) {
                                // remove old lactate event and add new one
                                final IMutableEventList eventList = dataModel.latestEventListProperty().get().cloneMutable();
                                eventList.remove(lactateEvent);
                                eventList.add(newLactateEvent);
                                dataModel.latestEventListProperty().set(eventList.cloneImmutable());
                            }

                            if (next != null) {
                                // The next dialog opens from inside this handler after the current
                                // one has closed, so stepping through N events nests N calls.
                                // Stepping ends when the user presses any other button.
                                showLactateDialog(next);
                            }
                            break;
                        }
                        case OTHER: {
                            // delete lactate event from list
                            final IMutableEventList eventList = dataModel.latestEventListProperty().get().cloneMutable();
                            eventList.remove(lactateEvent);
                            dataModel.latestEventListProperty().set(eventList.cloneImmutable());
                            break;
                        }
                        default:
                            break;
                    }
                }
        );
    }

    /**
     * Picks the x tick unit from the recording's end time, treated as milliseconds as the
     * thresholds are written, and rounds the upper bound up to the next whole tick. For example,
     * 420000 (7 min) falls in the 5-minute band, so the step is 60000 and the bound is 420000 - 0
     * + 60000 = 480000. For 12500 the step is 2000 and the bound is 12000 + 2000 = 14000. An exact
     * multiple still gains one extra tick.
     */
    private void updateXAxisScale() {

        int duration = 0;
        if (eventList.get() != null && !eventList.get().isEmpty()) {
            duration = ExerciseDataProvider.getEndTime(eventList.get());
        }

        final double oldStep = getXAxis().getTickUnit();

        int step;
        if (duration >= 60 * 60 * 1000) {
            step = 10 * 60 * 1000;
        } else if (duration >= 40 * 60 * 1000) {
            step = 8 * 60 * 1000;
        } else if (duration >= 20 * 60 * 1000) {
            step = 4 * 60 * 1000;
        } else if (duration >= 10 * 60 * 1000) {
            step = 2 * 60 * 1000;
        } else if (duration >= 5 * 60 * 1000) {
            step = 1 * 60 * 1000;
        } else if (duration >= 120 * 1000) {
            step = 30 * 1000;
        } else if (duration >= 30 * 1000) {
            step = 5 * 1000;
        } else {
            step = 2 * 1000;
        }

        // check if the step has changed (compare doubles), if yes update the x-axis
        if (Math.abs(step - oldStep) > 0.001) {
            getXAxis().setTickUnit(step);
        }
        getXAxis().setUpperBound(duration - (duration % step) + step);
    }

    private void onScroll(ScrollEvent scrollEvent) {
        // ignore touch pad scroll/inertia events
        if (scrollEvent.getTouchCount() > 0 || scrollEvent.isInertia()) {
            return;
        }

        // update zooming
        if (scrollEvent.getDeltaY() > 0) {
            scale.set(scale.get().decrease());
        } else if (scrollEvent.getDeltaY() < 0) {
            scale.set(scale.get().increase());
        }
    }

    /**
     * Rebuilds markers for measured values only; events whose measurement is -1 are drawn by
     * createMissingLactateItems instead. Old markers are removed from the plot first, so repeated
     * calls leave nothing behind.
     */
    private void createLactateItems(final IEventList eventList) {
        getPlotChildren().removeAll(lactateItems);
        lactateItems.clear();
        if (eventList == null) {
            return;
        }

        for (final Event event : eventList.getEvents(EEventType.LACTATE)) {
            if (((LactateEvent) event).getLactateMeasurement() == -1) {
                continue;
            }

            final LactateChartItem lactateItem = new LactateChartItem((LactateEvent) event, getXAxis(), getYAxis());
            getPlotChildren().add(lactateItem);

            // attach listeners to set visibility and cursor, and register handlers
            lactateItem.visibleProperty().bind(editable);
            lactateItem.cursorProperty().bind(Bindings.when(editable).then(Cursor.HAND).otherwise(Cursor.DEFAULT));
            // The handler opens the editor for this marker's event, but only in edit mode.
            lactateItem.setOnMouseClicked(new LactateEditHandler((LactateEvent) event));
            lactateItem.setOnMouseEntered(mouseEvent -> {
                if (editable.get()) {
                    lactateItem.setEffect(new Glow(3.0));
                }
            });
            lactateItem.setOnMouseExited(mouseEvent -> lactateItem.setEffect(null));

            lactateItem.layoutChildren();
            lactateItems.add(lactateItem);
        }
    }

    /**
     * Unlike the measured markers, these stay visible outside edit mode; only their cursor, glow
     * and click response depend on edit mode.
     */
    private void createMissingLactateItems(final IEventList eventList) {
        getPlotChildren().removeAll(missingItems);
        missingItems.clear();
        if (eventList == null) {
            return;
        }

        for (final Event event : eventList.getEvents(EEventType.LACTATE)) {
            if (((LactateEvent) event).getLactateMeasurement() != -1) {
                continue;
            }

            final MissingLactateChartItem missingItem = new MissingLactateChartItem((LactateEvent) event, getXAxis(), getYAxis());
            getPlotChildren().add(missingItem);

            // attach listeners to set cursor and register handler
            missingItem.cursorProperty().bind(Bindings.when(editable).then(Cursor.HAND).otherwise(Cursor.DEFAULT));
            missingItem.setOnMouseClicked(new LactateEditHandler((LactateEvent) event));
            missingItem.setOnMouseEntered(mouseEvent -> {
                if (editable.get()) {
                    missingItem.setEffect(new Glow(3.0));
                }
            });
            missingItem.setOnMouseExited(mouseEvent -> missingItem.setEffect(null));

            missingItem.layoutChildren();
            missingItems.add(missingItem);
        }
    }

    /**
     * Builds a single series with time on x and getConvertedLactateMeasurement on y. Events with
     * measurement -1 add no point, so the line joins the measured neighbours on either side.
     */
    private void createLactateSeries(final IEventList eventList) {
        getData().clear();
        if (eventList == null) {
            return;
        }

        final ObservableList<XYChart.Data<Number, Number>> lactateValues = FXCollections.observableArrayList();
        for (final Event event : eventList.getEvents(EEventType.LACTATE)) {
            if (((LactateEvent) event).getLactateMeasurement() == -1) {
                continue;
            }

            final XYChart.Data<Number, Number> lactateItem = new XYChart.Data<>(event.getTimestamp(), ((LactateEvent) event).getConvertedLactateMeasurement().doubleValue());
            lactateValues.add(lactateItem);
        }
        getData().setAll(new XYChart.Series<>(lactateValues));
    }

    /**
     * Pairs the i-th start-subrecord event with the i-th end-subrecord event by index, which
     * relies on both lists being in the same order. Unequal counts throw IllegalStateException
     * from inside the event-list listener, and each start event must be a
     * StartExerciseSubrecordEvent.
     */
    private void buildStepTypeRectangles(IEventList eventList) {
        getPlotChildren().removeAll(stepTypeRectangles);
        stepTypeRectangles.clear();
        if (eventList == null || eventList.isEmpty()) {
            return;
        }

        final List<Event> startEvents = eventList.getEvents(EEventType.START_SUBRECORD);
        final List<Event> endEvents = eventList.getEvents(EEventType.END_SUBRECORD);
        if (startEvents.size() != endEvents.size()) {
            throw new IllegalStateException("The exercise file must have same count of start and end subrecording events!");
        }

        for (int eventIdx = 0; eventIdx < startEvents.size(); eventIdx++) {
            // build block from timestamps
            final int eventStartTime = startEvents.get(eventIdx).getTimestamp();
            final int eventEndTime = endEvents.get(eventIdx).getTimestamp();
            final StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent) startEvents.get(eventIdx);

            final TimeRectangle rectangle = new TimeRectangle(event.getStepType(), eventStartTime, eventEndTime);
            rectangle.disableProperty().bind(editable);
            getPlotChildren().add(rectangle);
            stepTypeRectangles.add(rectangle);
            // toBack keeps each band behind the line series and the markers.
            rectangle.toBack();
        }
        // Lays out at once, so the new rectangles get positions without waiting for the next
        // layout pass.
        layoutPlotChildren();
    }

    /**
     * Background band for one exercise step, styled with "backgroundpolygon-" followed by the step
     * type's name in lower case.
     */
    private class TimeRectangle extends Rectangle {

        private final int startTime;
        private final int endTime;

        private TimeRectangle(EExerciseStepType stepType, int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            getStyleClass().add("backgroundpolygon-" + stepType.name().toLowerCase());
        }

        /**
         * Spans the full y-axis height and runs from the display position of the start time to
         * that of the end time. It therefore has to be recomputed whenever the axis range or size
         * changes, which layoutPlotChildren does.
         */
        public void layout() {
            setX(getXAxis().getDisplayPosition(startTime));
            setY(0);
            setWidth(getXAxis().getDisplayPosition(endTime) - getXAxis().getDisplayPosition(startTime));
            setHeight(getYAxis().getHeight());
        }
    }

    /**
     * Holds the event that existed when its marker was built; each rebuild creates new handlers
     * for the new list's events.
     */
    private class LactateEditHandler implements EventHandler<MouseEvent> {

        private final LactateEvent lactateEvent;

        public LactateEditHandler(LactateEvent lactateEvent) {
            this.lactateEvent = lactateEvent;
        }

        @Override
        public void handle(MouseEvent event) {
            // if not in edit mode, ignore clicks
            if (!editable.get()) {
                return;
            }

            // open editor for given lactate event
            showLactateDialog(lactateEvent);
            // Consumed so the click is not handled a second time by handlers further up the scene
            // graph.
            event.consume();
        }
    }
}
