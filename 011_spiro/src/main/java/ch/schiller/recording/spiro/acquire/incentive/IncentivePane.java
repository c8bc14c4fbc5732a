package ch.schiller.recording.spiro.acquire.incentive;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ui.UIUtils;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The central component showing the animation which responds to spirometry measurements.
 * It consists of the {@link FishSwimmingHomePane} which actually displays the animation and the sliders
 * creating percentage values which have to be reached before further animation stages are rendered.
 */
public final class IncentivePane extends VBox {

    /**
     * Lower end of both threshold sliders, so a threshold below 50 % cannot be chosen in the UI.
     */
    public static final double MIN_PERCENTAGE = 50.0;

    /**
     * Starting value of both sliders.
     */
    public static final double DEFAULT_PERCENTAGE = 80.0;

    /**
     * Upper end of both sliders; at 100 % the full reference value has to be exceeded or reached.
     */
    public static final double MAX_PERCENTAGE = 100.0;

    /**
     * While true, both sliders are disabled; switching it to true also resets the animation.
     */
    private final BooleanProperty running = new SimpleBooleanProperty();

    // 'showSliders' defaults to 'true'.
    private final BooleanProperty showSliders = new SimpleBooleanProperty(true);

    private final FishSwimmingHomePane incentiveAnimation;

    private final Slider pefThresholdSlider, fvcThresholdSlider;

    private final MeasurementToFrameMapper frameMapper;

    public IncentivePane() {
        this.getStyleClass().add("incentive-pane");
        incentiveAnimation = new FishSwimmingHomePane();
        pefThresholdSlider = createPefThresholdSlider();
        fvcThresholdSlider = createFvcThresholdSlider();

        final Label pefLabel = new Label();
        pefLabel.textProperty().bind(createValueBinding(pefThresholdSlider.valueProperty()));

        final Label fvcLabel = new Label();
        fvcLabel.textProperty().bind(createValueBinding(fvcThresholdSlider.valueProperty()));

        // Only the change to running resets; switching back to false leaves the animation and
        // mapper in their current state.
        running.addListener((final ObservableValue<? extends Boolean> obs, final Boolean wasRunning, final Boolean nowRunning) -> {
            if (nowRunning) {
                reset();
            }
        });

        // Must come after the animation and both sliders exist, because the mapper binds to all
        // three.
        this.frameMapper = createFrameMapper(incentiveAnimation, pefThresholdSlider, fvcThresholdSlider);

        final GridPane thresholdPane = new GridPane();
        thresholdPane.getStyleClass().add("threshold-pane");
        // Four columns: each slider is followed by its value label, and each heading spans one
        // slider/label pair.
        thresholdPane.getColumnConstraints().addAll(
                UIUtils.newColConstraint(40.0),
                UIUtils.newColConstraint(10.0),
                UIUtils.newColConstraint(40.0),
                UIUtils.newColConstraint(10.0)
        );

        // Managed is bound as well, so hidden sliders also give up their layout space to the
        // animation.
        thresholdPane.visibleProperty().bind(showSliders);
        thresholdPane.managedProperty().bind(showSliders);

        thresholdPane.add(new Label(I18N.translate(IncentivePane.class, "IncentivePane.PEFThreshold.Text")), 0, 0, 2, 1);
        thresholdPane.add(new Label(I18N.translate(IncentivePane.class, "IncentivePane.FVCThreshold.Text")), 2, 0, 2, 1);

        thresholdPane.add(pefThresholdSlider, 0, 1);
        thresholdPane.add(pefLabel, 1, 1);

        thresholdPane.add(fvcThresholdSlider, 2, 1);
        thresholdPane.add(fvcLabel, 3, 1);

        // The animation takes all extra height; the threshold row keeps its preferred height.
        VBox.setVgrow(incentiveAnimation, Priority.ALWAYS);
        VBox.setVgrow(thresholdPane, Priority.NEVER);

        this.getChildren().addAll(incentiveAnimation, thresholdPane);

    }

    private Slider createPefThresholdSlider() {
        final Slider slider = new Slider(MIN_PERCENTAGE, MAX_PERCENTAGE, DEFAULT_PERCENTAGE);
        slider.disableProperty().bind(running);
        slider.setValue(DEFAULT_PERCENTAGE);

        return slider;
    }

    private Slider createFvcThresholdSlider() {
        final Slider slider = new Slider(MIN_PERCENTAGE, MAX_PERCENTAGE, DEFAULT_PERCENTAGE);
        slider.disableProperty().bind(running);
        slider.setValue(DEFAULT_PERCENTAGE);

        return slider;
    }

    private MeasurementToFrameMapper createFrameMapper(final FishSwimmingHomePane animation, final Slider pefSlider, final Slider fvcSlider) {
        // The FVC phase of the animation is split into 100 frames.
        final MeasurementToFrameMapper mapper = new MeasurementToFrameMapper(100);
        mapper.setNotificationFunction(animation::nextAnimationStage);
        // The mapper only moves on to the FVC phase after the jump animation reports that it has
        // finished.
        mapper.pefAnimationFinishedProperty().bind(animation.jumpAnimationFinishedProperty());

        // The slider's double value is truncated into the mapper's integer threshold, e.g. 80.7
        // becomes 80.
        mapper.pefThresholdProperty().bind(pefSlider.valueProperty());
        mapper.fvcThresholdProperty().bind(fvcSlider.valueProperty());
        // The mapper alone drives which swim frame is shown.
        animation.swimFrameIndexProperty().bind(mapper.frameIndexProperty());
        return mapper;
    }

    /**
     * Resets the animation to its original state.
     */
    public void reset() {
        frameMapper.reset();
        incentiveAnimation.reset();
    }

    /**
     * The threshold percentage for how much of the PEF measurement has to be reached in order to pass from the PEF incentivation
     * stage to the FVC incentivation stage.
     *
     * @return the threshold percentage for the animation.
     */
    public DoubleProperty pefThresholdProperty() {
        // Setting this property in code moves the slider and the mapper threshold even while the
        // slider is disabled.
        return pefThresholdSlider.valueProperty();
    }

    /**
     * The threshold percentage for how much of the FVC measurement has to be reached in order for the animation to finish.
     *
     * @return the threshold percentage for the animation.
     */
    public DoubleProperty fvcThresholdProperty() {
        return fvcThresholdSlider.valueProperty();
    }

    /**
     * The reference measurement set, providing the PEF and FVC reference values.
     */
    public ObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return frameMapper.referenceMeasurementsProperty();
    }

    /**
     * The peak expiratory flow measurement value.
     * Every change of this value is processed by the MeasurementToFrameMapper instance.
     */
    public IntegerProperty peakExpiratoryFlowProperty() {
        return frameMapper.peakExpiratoryFlowProperty();
    }

    /**
     * The forced vital capacity measurement value.
     * Every change of this value is processed by the MeasurementToFrameMapper instance in order to animate FVC.
     */
    public IntegerProperty forcedVitalCapacityProperty() {
        return frameMapper.forcedVitalCapacityProperty();
    }

    /**
     * Externally it can be noted if the recording is running or not to protect certain values from modification while the fish is swimming.
     */
    public BooleanProperty runningProperty() {
        return running;
    }

    public BooleanProperty showSlidersProperty() {
        return showSliders;
    }

    /**
     * Truncates for display, so 80.9 is shown as "80 %", matching the integer threshold the mapper
     * uses.
     */
    private StringBinding createValueBinding(final DoubleProperty value) {
        return Bindings.createStringBinding(
                () -> Integer.toString(value.intValue()) + " %", value
        );
    }

}
