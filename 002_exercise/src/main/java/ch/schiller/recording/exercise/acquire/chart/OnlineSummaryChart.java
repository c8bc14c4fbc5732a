/*
 * Draws a live exercise summary chart: load, METs and heart-rate trends over elapsed test time,
 * plus one pair of shaded load and background polygons per run of same-type exercise steps, and a
 * marker for each blood-pressure measurement. onResume ties the y scale to the model, adds the
 * listeners, binds the x range to the test duration and rebuilds everything recorded so far. While
 * the test runs, two SampleListChangeListener instances deliver new trend samples on the FX thread
 * to the chart and to the active polygons. Changing the active polygon freezes the old polygon's
 * end time and binds the new one's end to the test duration. onPause removes the listeners, while
 * onStop and stopping the run reset the chart.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IObservableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.acquire.ExerciseAcquireStep;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.analyze.summarychart.BackgroundPolygon;
import ch.schiller.recording.exercise.analyze.summarychart.BloodPressureChartItem;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.LoadPolygon;
import ch.schiller.ui.TimeAxisConverter;
import ch.schiller.ui.chart.SampleListChart;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

import javax.annotation.Nullable;

public final class OnlineSummaryChart extends SampleListChart implements ILifecycleComponent {
    /**
     * Only the METS layer gets this resolution; the load and heart-rate layers are created without
     * one.
     */
    private static final Resolution METS_RESOLUTION = Resolution.create(1, EResolution.DECI);
    /**
     * 300000 ms; the x upper bound is (duration / X_BLOCK + 1) * X_BLOCK, so 7 min (420000 ms)
     * gives 600000 ms, and exactly 5 min also gives 10 min, always leaving room on the right.
     */
    private static final int X_BLOCK = 1000 * 5 * 60; // 5min

    /**
     * Kept so layoutPlotChildren can lay them out again and reset can take them back off the plot.
     */
    private final ObservableList<BloodPressureChartItem> bpItems = FXCollections.observableArrayList();
    /**
     * Every load polygon created since the last reset, not only the active one.
     */
    private final ObservableList<LoadPolygon> loadPolygons = FXCollections.observableArrayList();

    private final ObservableList<BackgroundPolygon> backPolygons = FXCollections.observableArrayList();
    /**
     * Polygon of the current step run; its end time is bound to the test duration, and new ergo
     * samples are appended to it.
     */
    private final ObjectProperty<LoadPolygon> activeLoadPolygon = new SimpleObjectProperty<>();
    private final ObjectProperty<BackgroundPolygon> activeBackgroundPolygon = new SimpleObjectProperty<>();

    /**
     * Drives the y-axis bounds and tick unit; scrolling changes it, and while resumed it is bound
     * both ways to the model.
     */
    private final ObjectProperty<EExerciseSummaryChartScale> scale = new SimpleObjectProperty<>(EExerciseSummaryChartScale._250);


    /**
     * Listeners are held in fields so that onPause can remove the same instances it added.
     */
    private final RunningListener runningListener = new RunningListener();
    private final ChangeListener<EExerciseStepType> stepTypeListener = (obs, oldValue, newValue) -> createStepPolygons(newValue);
    private final ChangeListener<IEventList> nibpListener = (obs, oldValue, newValue) -> createBPChartItem(oldValue, newValue);
    private final SampleListChangeListener ergoTrendListener;
    private final SampleListChangeListener hrTrendListener;

    private final ExerciseEcgDataController controller;
    private final ExerciseEcgAcquireModel dataModel;


    public OnlineSummaryChart(ExerciseEcgDataController controller) {
        this.controller = controller;
        this.dataModel = controller.getDataModel();

        // New ergo samples go to the active polygons first, then to the chart; the listener calls
        // this on the FX thread.
        ergoTrendListener = new SampleListChangeListener(dataModel.ergoTrendProperty(), samples -> {
            if (activeLoadPolygon.get() != null) {
                activeLoadPolygon.get().appendSampleData(samples);
            }
            if (activeBackgroundPolygon.get() != null) {
                activeBackgroundPolygon.get().appendSampleData(samples);
            }

            appendSampleData(samples);
        });
        // Heart-rate samples only feed the chart line, not the polygons.
        hrTrendListener = new SampleListChangeListener(dataModel.hrTrendProperty(), this::appendSampleData);

        // These handlers move the live end-time binding from the previous active polygon to the
        // new one.
        activeLoadPolygon.addListener((obs, oldValue, newValue) -> activeLoadPolygonChanged(obs, oldValue, newValue));
        activeBackgroundPolygon.addListener((obs, oldValue, newValue) -> activeBackgroundPolygonChanged(obs, oldValue, newValue));


        setAnimated(false);
        getStyleClass().add("exercise-summary-chart");
        // Scrolling zooms the y scale; see updateScale.
        addEventHandler(ScrollEvent.SCROLL, event -> updateScale(event));

        // setup x-axis
        getXAxis().setAnimated(false);
        getXAxis().setAutoRanging(false);

        getXAxis().setTickLabelFormatter(new TimeAxisConverter(getXAxis()));
        // Always five x divisions: an upper bound of 600000 ms gives a tick every 120000 ms.
        getXAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> getXAxis().getUpperBound() / 5, getXAxis().upperBoundProperty()));
        getXAxis().setLowerBound(0D);

        // X values are milliseconds, matching the millisecond step times and test duration used
        // below.
        xResolutionProperty().set(Resolution.ONE_MILLI);

        // setup y-axis
        getYAxis().setAnimated(false);
        getYAxis().setAutoRanging(false);
        // The y axis is set entirely by the scale, so changing the scale changes the tick unit and
        // both bounds together.
        getYAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
        getYAxis().lowerBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
        getYAxis().upperBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));

        // METs is drawn dashed so it can be told apart from the load line.
        final LayerInfo metsLayerInfo = new LayerInfo(null, ENumericSignal.ERGO_METS, Color.web("#399439"), METS_RESOLUTION);
        metsLayerInfo.setLineDashes(5d);


        setLayerInfos(Arrays.asList(
                new LayerInfo(null, ENumericSignal.ERGO_LOAD, Color.web("#987b23")),
                metsLayerInfo,
                new LayerInfo(null, ENumericSignal.HR, Color.web("#0058fd"))));
    }


    @Override
    public void onResume() {
        // With a two-way binding the scale first takes the model's value, and scroll changes are
        // written back to the model.
        scale.bindBidirectional(dataModel.summaryChartScaleProperty());

        controller.runningProperty().addListener(runningListener);
        dataModel.currentStepTypeProperty().addListener(stepTypeListener);
        dataModel.eventListProperty().addListener(nibpListener);

        // round the visible time range up to the next full block
        getXAxis().upperBoundProperty().bind(Bindings.createLongBinding(() ->
                (dataModel.testDurationProperty().get().toMillis() / X_BLOCK + 1) * X_BLOCK, dataModel.testDurationProperty()));

        // Removes what a previous resume built, so the rebuild below does not add duplicate
        // polygons or items.
        reset();

        // rebuild the background/load polygons from the steps recorded so far
        createStepPolygons();
        // Passing null as the old list treats every NIBP event already recorded as new, so each
        // gets a marker.
        createBPChartItem(null, dataModel.eventListProperty().get());

        // Either trend list may still be null; those entries are dropped before the data is set.
        final List<IObservableSampleList2D> samples = new ArrayList<>(Arrays.asList(dataModel.ergoTrendProperty().get(), dataModel.hrTrendProperty().get()));
        samples.removeIf(Objects::isNull);

        setSampleData(samples);


        // Runs the plot layout once more after the current event has been handled, which also
        // gives each polygon the ergo trend again.
        Platform.runLater(this::layoutPlotChildren);
    }


    @Override
    public void onPause() {
        // Reverses onResume; the x upper bound keeps its last value once it is unbound.
        controller.runningProperty().removeListener(runningListener);
        dataModel.currentStepTypeProperty().removeListener(stepTypeListener);
        dataModel.eventListProperty().removeListener(nibpListener);

        getXAxis().upperBoundProperty().unbind();

        scale.unbindBidirectional(dataModel.summaryChartScaleProperty());
    }


    @Override
    public boolean onStop() {
        // Clears all chart content and always returns true.
        reset();
        return true;
    }


    /**
     * A positive vertical delta (scroll up) decreases the scale and a negative one increases it;
     * zero delta, as with a purely horizontal scroll, does nothing.
     */
    private void updateScale(final ScrollEvent event) {
        if (event.getDeltaY() == 0) {
            return;
        }

        if (event.getDeltaY() > 0) {
            scale.set(scale.get().decrease());
        } else {
            scale.set(scale.get().increase());
        }
    }


    @Override
    protected void layoutPlotChildren() {
        // After the base layout, markers are placed again and each polygon is handed the whole
        // current ergo trend list.
        super.layoutPlotChildren();

        bpItems.forEach(BloodPressureChartItem::layoutChildren);
        loadPolygons.forEach(polygon -> polygon.setSampleData(dataModel.ergoTrendProperty().get()));
        backPolygons.forEach(polygon -> polygon.setSampleData(dataModel.ergoTrendProperty().get()));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Background Rectangles
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void createStepPolygons() {
        // the current step type may not be set yet
        if (dataModel.currentStepTypeProperty().get() == null) {
            return;
        }

        // Steps in time order: pre step, warm-up, load steps, then recovery steps.
        final List<ExerciseAcquireStep> steps = new ArrayList<>();
        steps.add(dataModel.preStepProperty().get());
        steps.add(dataModel.warmupStepProperty().get());
        steps.addAll(dataModel.getLoadSteps());
        steps.addAll(dataModel.getRecoverSteps());
        // drop steps that are not set
        steps.removeIf(Objects::isNull);

        // timePoint holds the end time of the last step handled, which is where the next run of
        // steps begins.
        int stepStart = 0;
        int stepEnd = 0;
        int timePoint = 0;
        // The sentinel makes the first step always open a run without closing a polygon that does
        // not exist yet.
        EExerciseStepType currentStepType = EExerciseStepType.InvalidStepType;

        // create one polygon pair per run of consecutive steps with the same step type
        for (ExerciseAcquireStep step : steps) {
            // Example: steps A ending at 60000, B at 120000 and B at 180000 give an A run from 0
            // to 60000 and a B run from 60000 to 180000.
            if (step.getStepType() != currentStepType) {
                // we switched the step (as the first step has no step type defined we won't end it)
                if (currentStepType != EExerciseStepType.InvalidStepType) {
                    // close the active polygons at the end of the previous step
                    activeLoadPolygon.get().endTimeProperty().unbind();
                    // The end time is still bound to the test duration by
                    // activeLoadPolygonChanged; it must be unbound before a fixed value can be
                    // set.
                    activeLoadPolygon.get().endTimeProperty().set(timePoint);
                    activeBackgroundPolygon.get().endTimeProperty().unbind();
                    activeBackgroundPolygon.get().endTimeProperty().set(timePoint);
                }

                stepStart = timePoint;
                currentStepType = step.getStepType();
                // Setting the new active polygons fires the change handlers, which set the start
                // to the current duration; the lines after this overwrite it with the true step
                // start, so this order matters.
                createStepPolygons(currentStepType);
                activeLoadPolygon.get().startTimeProperty().set(stepStart);
                activeBackgroundPolygon.get().startTimeProperty().set(stepStart);
            }

            // set step end (may be done several times if we continue a step)
            stepEnd = step.getEndTime();

            timePoint = stepEnd;
        }

        // If the model is already in a step with a different type than the last recorded one, a
        // new open run starts at timePoint, and its end keeps following the test duration. If the
        // types match, the last run's polygons stay active and keep growing.
        if (currentStepType != dataModel.currentStepTypeProperty().get()) {
            // we still didn't finish the previous step, finish it first ...
            if (activeLoadPolygon.get() != null) {
                activeLoadPolygon.get().endTimeProperty().unbind();
                activeLoadPolygon.get().endTimeProperty().set(timePoint);
                activeBackgroundPolygon.get().endTimeProperty().unbind();
                activeBackgroundPolygon.get().endTimeProperty().set(timePoint);
            }

            stepStart = timePoint;
            currentStepType = dataModel.currentStepTypeProperty().get();
            createStepPolygons(currentStepType);
            activeLoadPolygon.get().startTimeProperty().set(stepStart);
            activeBackgroundPolygon.get().startTimeProperty().set(stepStart);
        }
    }


    /**
     * Also called from stepTypeListener during a live test; there the start time comes only from
     * the change handlers, which use the current test duration.
     */
    private void createStepPolygons(@Nullable final EExerciseStepType stepType) {
        // Null clears the active polygons; the handlers then freeze the old polygons' end times at
        // their last values.
        if (stepType == null) {
            activeLoadPolygon.set(null);
            activeBackgroundPolygon.set(null);
            return;
        }

        final LoadPolygon loadPolygon = new LoadPolygon(getXAxis(), getYAxis(), stepType);
        getPlotChildren().add(loadPolygon);
        loadPolygons.add(loadPolygon);

        // we must show the line series above the background
        loadPolygon.toBack();

        activeLoadPolygon.set(loadPolygon);

        final BackgroundPolygon backPolygon = new BackgroundPolygon(getXAxis(), getYAxis(), stepType);
        getPlotChildren().add(backPolygon);
        backPolygons.add(backPolygon);

        backPolygon.toBack();

        // Both polygons were sent to the back in turn, so the background lies behind the load
        // polygon, and both lie behind the series.
        activeBackgroundPolygon.set(backPolygon);
    }


    /**
     * Changing the active polygon freezes the old one's end at the last duration value, then
     * anchors the new one at the current duration with its end following the duration as it grows.
     */
    private void activeLoadPolygonChanged(final Observable obs, final LoadPolygon oldValue, final LoadPolygon newValue) {
        // we get here when we start a new step
        if (oldValue != null) {
            oldValue.endTimeProperty().unbind();
        }

        if (newValue != null) {
            // set to same as step start here, just to be sure we have some good starting point when adding old data (i.e. pre-step)
            newValue.startTimeProperty().set((int) dataModel.testDurationProperty().get().toMillis());
            newValue.endTimeProperty().bind(Bindings.createIntegerBinding(() -> (int) dataModel.testDurationProperty().get().toMillis(),
                    dataModel.testDurationProperty()));
        }
    }


    private void activeBackgroundPolygonChanged(final Observable obs, final BackgroundPolygon oldValue, final BackgroundPolygon newValue) {
        // we get here when we start a new step
        if (oldValue != null) {
            oldValue.endTimeProperty().unbind();
        }

        if (newValue != null) {
            // set to same as step start here, just to be sure we have some good starting point when adding old data (i.e. pre-step)
            newValue.startTimeProperty().set((int) dataModel.testDurationProperty().get().toMillis());
            newValue.endTimeProperty().bind(Bindings.createIntegerBinding(() -> (int) dataModel.testDurationProperty().get().toMillis(), dataModel.testDurationProperty()));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // nibp items
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void createBPChartItem(final IEventList oldList, final IEventList newList) {
        // if oldList is null, every event of newList counts as added
        List<Event> addedNIBPEvents = (newList == null ? new ArrayList<>() : newList.getEvents(EEventType.DEVICE_NIBP, EEventType.MANUAL_NIBP));

        // Events already in the old list are removed using Event equality, so only newly recorded
        // measurements get markers. If the new list is null, nothing is added.
        if (oldList != null) {
            addedNIBPEvents.removeAll(oldList.getEvents(EEventType.DEVICE_NIBP, EEventType.MANUAL_NIBP));
        }

        for (Event newEvent : addedNIBPEvents) {
            // DEVICE_NIBP and MANUAL_NIBP events are cast to NIBPEvent; any other class here would
            // throw ClassCastException.
            final BloodPressureChartItem bpChartItem = new BloodPressureChartItem(getXAxis(), getYAxis(), (NIBPEvent) newEvent);
            getPlotChildren().add(bpChartItem);

            // Laid out at once so the marker is placed without waiting for the next
            // layoutPlotChildren.
            bpChartItem.layoutChildren();

            bpItems.add(bpChartItem);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // cleanup
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void reset() {
        // Base-chart clear first, then every overlay node this class added is taken off the plot
        // and forgotten.
        clear();

        getPlotChildren().removeAll(bpItems);
        bpItems.clear();

        getPlotChildren().removeAll(loadPolygons);
        loadPolygons.clear();

        getPlotChildren().removeAll(backPolygons);
        backPolygons.clear();

        // Setting null fires the change handlers, which unbind the last polygons' end times.
        activeLoadPolygon.set(null);
        activeBackgroundPolygon.set(null);
    }


    /**
     * Starts both trend listeners when the run starts; when it stops, it detaches them and clears
     * the chart.
     */
    private final class RunningListener implements ChangeListener<Boolean> {

        @Override
        public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
            // start returns early when already listening, so repeated true values do not register
            // twice.
            if (newValue) {
                ergoTrendListener.start();
                hrTrendListener.start();
            } else {
                ergoTrendListener.stop();
                hrTrendListener.stop();

                reset();
            }
        }
    }
}
