/*
 * Live ST trend chart for an exercise test. It plots the amplitude and slope signals that the
 * current J point gives for the model's ST-min lead, and shades each run of exercise steps of one
 * type behind the curves. onResume binds selection, scale and x range to the data model, attaches
 * listeners, clears the plot, rebuilds the step rectangles and loads the recorded trend samples;
 * onPause detaches and unbinds them, so the two must alternate. The controller's running state
 * starts or stops streaming of new samples, and stopping also clears the chart.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;
import ch.schiller.recording.exercise.acquire.ExerciseAcquireStep;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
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
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.NumberAxis;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Rectangle;

import javax.annotation.Nullable;

public final class OnlineSTTrendChart extends SampleListChart implements ILifecycleComponent {

    /**
     * Amplitude layer values are in units of 100 µV, slope values in units of 1 milli.
     */
    private static final Resolution AMPLITUDE_RESOLUTION = Resolution.create(1, EResolution.HUNDRED_MICRO);
    private static final Resolution SLOPE_RESOLUTION = Resolution.ONE_MILLI;
    /**
     * 300000 ms, the step by which the x axis grows as the test runs.
     */
    private static final int X_BLOCK = 5 * 60 * 1000;

    private final RunningListener runningListener = new RunningListener();
    private final ChangeListener<ISignal> amplitudeSignalListener = (obs, oldValue, newValue) -> updateLayerInfos();
    private final ChangeListener<ISignal> slopeSignalListener = (obs, oldValue, newValue) -> updateLayerInfos();
    /**
     * Each step-type change opens a new rectangle; the activeBackgroundRectangle listener freezes
     * the previous one.
     */
    private final ChangeListener<EExerciseStepType> stepTypeListener =
            (obs, oldValue, newValue) -> createBackgroundRectangle(newValue);

    private final ObjectProperty<ISignal> selectedLead = new SimpleObjectProperty<>();
    private final ObservableList<BackgroundRectangle> backgroundRectangles =
            FXCollections.observableArrayList();
    private final ObjectProperty<BackgroundRectangle> activeBackgroundRectangle =
            new SimpleObjectProperty<>();
    private final ObjectProperty<ESTTrendChartScale> scale =
            new SimpleObjectProperty<>(ESTTrendChartScale._5);

    private final ExerciseEcgDataController controller;
    private final ExerciseEcgAcquireModel dataModel;
    /**
     * Forwards changes of the model's trend list to appendSampleData once started by
     * RunningListener.
     */
    private final SampleListChangeListener etmTrendListener;
    /**
     * Both bindings exist only between onResume and onPause and are null otherwise.
     */
    private ObjectBinding<ISignal> amplitudeSignalBinding;
    private ObjectBinding<ISignal> slopeSignalBinding;

    /**
     * Creates a new instance of {@link OnlineSTTrendChart}.
     * 
     * @param controller
     *            provides the data model and the running state
     */
    public OnlineSTTrendChart(ExerciseEcgDataController controller) {
        super();
        this.controller = controller;
        this.dataModel = controller.getDataModel();
        this.etmTrendListener = new SampleListChangeListener(dataModel.etmTrendProperty(),
                this::appendSampleData);
        setAnimated(false);
        xResolutionProperty().set(Resolution.ONE_MILLI);
        getStyleClass().add("sttrendchart");
        addEventHandler(ScrollEvent.SCROLL, event -> updateScale(event));
        activeBackgroundRectangle.addListener((obs, oldValue, newValue) -> activeBackgroundRectangleChanged(
                obs, oldValue, newValue));

        getXAxis().setAnimated(false);
        getXAxis().setAutoRanging(false);
        getXAxis().setTickLabelFormatter(new TimeAxisConverter(getXAxis()));
        // The tick unit is a fifth of the upper bound, so the axis always shows five intervals,
        // e.g. 600000 ms gives ticks every 120000 ms.
        getXAxis().tickUnitProperty().bind(
                Bindings.createDoubleBinding(() -> getXAxis().getUpperBound() / 5,
                        getXAxis().upperBoundProperty()));
        getXAxis().setLowerBound(0);

        getYAxis().setAnimated(false);
        getYAxis().setAutoRanging(false);
        // Tick and both y bounds come from the scale, so a scroll or a model change of the
        // bidirectionally bound scale rescales the axis.
        getYAxis().tickUnitProperty()
                .bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
        getYAxis().lowerBoundProperty()
                .bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
        getYAxis().upperBoundProperty()
                .bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));
    }

    /**
     * @return the lead, which is currently in display
     */
    public ObjectProperty<ISignal> selectedLeadProperty() {
        return selectedLead;
    }

    /**
     * Recomputed when the lead or J point changes; yields ISignal.UNDEFINED when no lead is
     * selected or the J point is missing or invalid.
     */
    private ObjectBinding<ISignal> createAmplitudeSignalBinding() {
        return Bindings.createObjectBinding(() -> {
            ISignal lead = selectedLead.get();
            EJPoint jPoint = dataModel.jPointProperty().get();
            if ((lead != null) && (lead != ISignal.UNDEFINED) && (jPoint != null)
                    && (jPoint != EJPoint.InvalidJPoint)) {
                return jPoint.getAmplitudeMeasurement().getSignalForLead(lead);
            }
            return ISignal.UNDEFINED;
        }, selectedLead, dataModel.jPointProperty());
    }

    private ObjectBinding<ISignal> createSlopeSignalBinding() {
        return Bindings.createObjectBinding(() -> {
            ISignal lead = selectedLead.get();
            EJPoint jPoint = dataModel.jPointProperty().get();
            if ((lead != null) && (lead != ISignal.UNDEFINED) && (jPoint != null)
                    && (jPoint != EJPoint.InvalidJPoint)) {
                return jPoint.getSlopeMeasurement().getSignalForLead(lead);
            }
            return ISignal.UNDEFINED;
        }, selectedLead, dataModel.jPointProperty());
    }

    /**
     * Replaces both layers at once from the current binding values; the bindings must be non-null,
     * so this only works between onResume and onPause.
     */
    private void updateLayerInfos() {
        setLayerInfos(Arrays.asList(
                new LayerInfo(null, amplitudeSignalBinding.get(), AmplitudeSlopeLayer.AMPLITUDE_COLOR,
                        AMPLITUDE_RESOLUTION),
                new LayerInfo(null, slopeSignalBinding.get(), AmplitudeSlopeLayer.SLOPE_COLOR,
                        SLOPE_RESOLUTION)));
    }

    @Override
    public void onResume() {
        // The displayed lead follows the model's ST-min lead instead of being set directly while
        // resumed.
        selectedLead.bind(dataModel.stMinLeadProperty());
        scale.bindBidirectional(dataModel.stTrendChartScaleProperty());
        // The bindings are built after selectedLead is bound so their first value already reflects
        // the model.
        this.amplitudeSignalBinding = createAmplitudeSignalBinding();
        amplitudeSignalBinding.addListener(amplitudeSignalListener);
        this.slopeSignalBinding = createSlopeSignalBinding();
        slopeSignalBinding.addListener(slopeSignalListener);
        updateLayerInfos();
        controller.runningProperty().addListener(runningListener);
        dataModel.currentStepTypeProperty().addListener(stepTypeListener);

        // the upper bound follows the test duration, rounded up to the next full block
        getXAxis().upperBoundProperty()
                .bind(Bindings.createLongBinding(
                        () -> dataModel.testDurationProperty().get().toMillis() / X_BLOCK * X_BLOCK
                                + X_BLOCK,
                        dataModel.testDurationProperty()));
        // With the x binding above, 7 minutes (420000 ms) gives 420000 / 300000 * 300000 + 300000
        // = 600000, and exactly 600000 gives 900000, so the bound always lies above the duration.
        // Reset then drops samples and rectangles left from earlier before rebuilding them from
        // the model.
        reset();

        createBackgroundRectangles();
        setSampleData(dataModel.etmTrendProperty().get());
        // Deferred to a later FX pulse so the plot children are laid out after the new bounds and
        // data have been applied.
        Platform.runLater(this::layoutPlotChildren);
    }

    @Override
    public void onPause() {
        controller.runningProperty().removeListener(runningListener);
        dataModel.currentStepTypeProperty().removeListener(stepTypeListener);
        // After unbinding, the axis keeps its last upper bound.
        getXAxis().upperBoundProperty().unbind();

        amplitudeSignalBinding.removeListener(amplitudeSignalListener);
        amplitudeSignalBinding = null;
        slopeSignalBinding.removeListener(slopeSignalListener);
        slopeSignalBinding = null;
        selectedLead.unbind();
        scale.unbindBidirectional(dataModel.stTrendChartScaleProperty());
    }

    @Override
    public boolean onStop() {
        reset();
        return true;
    }

    /**
     * Creates the background rect, using the current collected data
     */
    private void createBackgroundRectangles() {
        // Without a current step type no rectangles are drawn at all.
        if (dataModel.currentStepTypeProperty().get() == null) {
            return;
        }

        // Steps are collected in test order: pre, warmup, load, recovery; absent ones are dropped.
        List<ExerciseAcquireStep> steps = new ArrayList<>();
        steps.add(dataModel.preStepProperty().get());
        steps.add(dataModel.warmupStepProperty().get());
        steps.addAll(dataModel.getLoadSteps());
        steps.addAll(dataModel.getRecoverSteps());
        steps.removeIf(Objects::isNull);

        // Consecutive steps of the same type share one rectangle. E.g. pre ending at 60000, load
        // ending at 180000, load ending at 300000: a pre rectangle 0 to 60000, then a load
        // rectangle starting at 60000 whose end is fixed or left active below.
        EExerciseStepType currentStepType = EExerciseStepType.InvalidStepType;
        int endTime = 0;

        for (ExerciseAcquireStep step : steps) {
            if (step.getStepType() != currentStepType) {
                if (currentStepType != EExerciseStepType.InvalidStepType) {
                    // The active rectangle's end is bound to the test duration, so it must be
                    // unbound before a fixed end can be set.
                    activeBackgroundRectangle.get().endTimeProperty().unbind();
                    activeBackgroundRectangle.get().endTimeProperty().set(endTime);
                }
                currentStepType = step.getStepType();
                createBackgroundRectangle(currentStepType);
                // Overrides the start that the activation listener set to the current duration,
                // placing the rectangle at the previous step's end.
                activeBackgroundRectangle.get().startTimeProperty().set(endTime);
            }
            endTime = step.getEndTime();
        }
        // When the step in progress differs in type from the last recorded step, the last
        // rectangle is closed at its end and a rectangle for the current type is opened from
        // there; otherwise the last rectangle stays active and keeps growing.
        if (currentStepType != dataModel.currentStepTypeProperty().get()) {
            if (activeBackgroundRectangle.get() != null) {
                activeBackgroundRectangle.get().endTimeProperty().unbind();
                activeBackgroundRectangle.get().endTimeProperty().set(endTime);
            }
            createBackgroundRectangle(dataModel.currentStepTypeProperty().get());
            activeBackgroundRectangle.get().startTimeProperty().set(endTime);
        }
    }

    /**
     * A null type clears the active rectangle, which makes the listener freeze the previous
     * rectangle's end at its current value.
     */
    private void createBackgroundRectangle(@Nullable EExerciseStepType stepType) {
        if (stepType == null) {
            activeBackgroundRectangle.set(null);
            return;
        }
        BackgroundRectangle rectangle = new BackgroundRectangle(stepType, getXAxis(), getYAxis());
        getPlotChildren().add(rectangle);
        backgroundRectangles.add(rectangle);
        // Sent to the back so the trend curves are drawn over it.
        rectangle.toBack();
        activeBackgroundRectangle.set(rectangle);
    }

    /**
     * While a rectangle is active its end tracks the test duration; once replaced, the old one
     * keeps its last end. The new start defaults to the current duration and may be overwritten by
     * createBackgroundRectangles.
     */
    private void activeBackgroundRectangleChanged(Observable obs, BackgroundRectangle oldValue,
            BackgroundRectangle newValue) {
        if (oldValue != null) {
            oldValue.endTimeProperty().unbind();
        }
        if (newValue != null) {
            newValue.startTimeProperty()
                    .set((int) dataModel.testDurationProperty().get().toMillis());
            newValue.endTimeProperty()
                    .bind(Bindings.createIntegerBinding(
                            () -> (int) dataModel.testDurationProperty().get().toMillis(),
                            dataModel.testDurationProperty()));
        }
    }

    private void updateScale(ScrollEvent event) {
        // A scroll without vertical movement, such as a purely horizontal one, leaves the scale
        // unchanged.
        if (event.getDeltaY() == 0.0) {
        	return;
        }

        if (event.getDeltaY() > 0) {
            // A positive delta calls decrease and a negative one increase on the current scale.
            scale.set(scale.get().decrease());
        } else {
            scale.set(scale.get().increase());
        }
    }

    /**
     * Removes the sample data via clear and every rectangle from the plot, and leaves no active
     * rectangle.
     */
    private void reset() {
        clear();
        getPlotChildren().removeAll(backgroundRectangles);
        backgroundRectangles.clear();
        activeBackgroundRectangle.set(null);
    }

    /**
     * True starts forwarding trend samples; false stops it and clears the chart.
     */
    private final class RunningListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                Boolean newValue) {
            if ((newValue)) {
            	OnlineSTTrendChart.this.etmTrendListener.start();
            } else {
            	OnlineSTTrendChart.this.etmTrendListener.stop();
            	OnlineSTTrendChart.this.reset();
            }
        }
    }

    /**
     * Used to hold timed backgrounds for the exercise steps.
     */
    private static final class BackgroundRectangle extends Rectangle {

        private final IntegerProperty startTime = new SimpleIntegerProperty();
        private final IntegerProperty endTime = new SimpleIntegerProperty();

        /**
         * Creates a new instance of {@link BackgroundRectangle}.
         */
        private BackgroundRectangle(EExerciseStepType stepType, NumberAxis xAxis, NumberAxis yAxis) {
            // The CSS class carries the lowercase step-type name, so each step type can be styled
            // separately.
            getStyleClass().add("backgroundpolygon-" + stepType.name().toLowerCase());

            // The pixel position is recomputed whenever the axis width, its upper bound or the
            // start time changes.
            xProperty().bind(Bindings.createDoubleBinding(
                    () -> xAxis.getDisplayPosition(startTime.get()),
                    xAxis.widthProperty(), xAxis.upperBoundProperty(),
                    startTime));
            setY(0);
            // Width is the pixel distance between end and start, e.g. 60000 to 300000 on a 600 px
            // axis spanning 0 to 600000 gives 240 px.
            widthProperty().bind(Bindings.createDoubleBinding(
                    () -> xAxis.getDisplayPosition(endTime.get()) - xAxis.getDisplayPosition(startTime.get()),
                    xAxis.widthProperty(), xAxis.upperBoundProperty(), startTime, endTime));
            // Starting at y 0, the rectangle fills the full plot height.
            heightProperty().bind(yAxis.heightProperty());
        }

        /**
         * @return the startTime
         */
        public IntegerProperty startTimeProperty() {
            return startTime;
        }

        /**
         * @return the endTime
         */
        public IntegerProperty endTimeProperty() {
            return endTime;
        }
    }
}
