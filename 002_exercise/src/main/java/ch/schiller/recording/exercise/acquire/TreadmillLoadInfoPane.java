/*
 * Builds a treadmill status panel: current METS, METS as a share of the target, speed and
 * elevation readouts, and arrow buttons that call the exercise controller to step speed or
 * elevation. The constructor creates every label and button, wires each button's enabled state to
 * the running, full-recovery and current-versus-limit values of the shared data model, and then
 * lays the nodes out in the grid. Text bindings exist only between onResume and onPause, so the
 * readouts follow the model only while the component is resumed.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.fx.components.FTBindings;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.ui.ElevationConverter;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Panel that shows the current METS, the METS relative to the target METS and the current load parameters (speed and
 * elevation) together with buttons to change them.
 */
final class TreadmillLoadInfoPane extends GridPane implements ILifecycleComponent {

    /**
     * Shared with the controller; the button disable bindings and the resume-time text bindings
     * all read from it, so it must be set before createButtons runs.
     */
    private final ExerciseEcgAcquireModel dataModel;
    private Label metsValue, metsUnit, targetMetsValue, targetMetsUnit, speedValue, speedUnit, elevationValue, elevationUnit;
    private Button increaseSpeedButton, decreaseSpeedButton, increaseElevationButton, decreaseElevationButton;

    TreadmillLoadInfoPane(ExerciseEcgDataController exerciseController) {

        dataModel = exerciseController.getDataModel();

        getStyleClass().add("load-info-pane"); //$NON-NLS-1$

        // Every label and button field must exist before the add calls below, since they place
        // these fields into the grid by reference.
        createButtons(exerciseController);
        createMetsInfo();
        createTargetMetsInfo();
        createSpeedInfo();
        createElevationInfo();

        //the values
        add(metsValue, 0, 0);
        // Column 1 holds the unit labels; its width is exposed through rightColWidthProperty so
        // other panes can line up with it.
        add(metsUnit, 1, 0);
        add(targetMetsValue, 0, 1);
        add(targetMetsUnit, 1, 1);

        // Each readout stacks its value over its unit, and each stack sits between its decrease
        // and increase button in the row below.
        VBox speedVBox = new VBox(speedValue, speedUnit);
        speedVBox.getStyleClass().add("vbox");
        VBox elevationVBox = new VBox(elevationValue, elevationUnit);
        elevationVBox.getStyleClass().add("vbox");

        //the buttons and the speed and elevation
        HBox hbox = new HBox(
                decreaseSpeedButton,
                speedVBox,
                increaseSpeedButton,
                decreaseElevationButton,
                elevationVBox,
                increaseElevationButton);

        hbox.getStyleClass().add("hbox");

        // A column span of Integer.MAX_VALUE equals GridPane.REMAINING, so the button row
        // stretches across every column of row 2.
        add(hbox, 0, 2, Integer.MAX_VALUE, 1);
    }

    /**
     * Returns the property holding the width of a right column (i.e. the
     * column that shows the unit).
     *
     * @return ReadOnlyDoubleProperty the width of the right column.
     */
    public ReadOnlyDoubleProperty rightColWidthProperty() {
        // Handing out the METS unit label's width lets callers match their own unit column to this
        // grid's second column.
        return metsUnit.widthProperty();
    }

    /**
     * Returns the property holding the min width of a right column (i.e. the
     * column that shows the unit).
     *
     * @return DoubleProperty the min width of the right column.
     */
    public DoubleProperty rightColMinWidthProperty() {
        // Returned writable, so a caller may set a shared minimum width on the unit column from
        // outside.
        return metsUnit.minWidthProperty();
    }

    private void createMetsInfo() {
        metsValue = new Label();
        metsValue.getStyleClass().add("value");
        setHalignment(metsValue, HPos.RIGHT);
        setHgrow(metsValue, Priority.ALWAYS);
        // The METS unit text is set once from translations and is never bound, so onPause does not
        // need to release it.
        metsUnit = new Label(I18N.translate(TreadmillLoadInfoPane.class, "TreadmillLoadInfoPane.METS.Unit"));
        metsUnit.getStyleClass().add("unit");
    }

    private void createTargetMetsInfo() {
        targetMetsValue = new Label();
        targetMetsValue.getStyleClass().addAll("value", "target-value");
        setHalignment(targetMetsValue, HPos.RIGHT);
        setHgrow(targetMetsValue, Priority.ALWAYS);

        targetMetsUnit = new Label(I18N.translate(TreadmillLoadInfoPane.class, "TreadmillLoadInfoPane.METS.Unit"));
        targetMetsUnit.getStyleClass().add("unit");
    }

    private void createSpeedInfo() {
        speedValue = new Label();
        speedValue.setId("SpeedValueLabel"); //$NON-NLS-1$
        speedValue.getStyleClass().add("value");
        setHalignment(speedValue, HPos.RIGHT);
        setHgrow(speedValue, Priority.ALWAYS);

        // Left empty here because onResume binds it to the translated speed unit, which can change
        // at runtime.
        speedUnit = new Label();
        speedUnit.getStyleClass().add("unit");
    }

    private void createElevationInfo() {
        elevationValue = new Label();
        elevationValue.setId("ElevationValueLabel"); //$NON-NLS-1$
        elevationValue.getStyleClass().add("value");
        setHalignment(elevationValue, HPos.RIGHT);
        setHgrow(elevationValue, Priority.ALWAYS);
        elevationUnit = new Label(I18N.translate(TreadmillLoadInfoPane.class, "TreadmillLoadInfoPane.Elevation.Unit"));
        elevationUnit.getStyleClass().add("unit");
    }

    /**
     * Binds the readouts to the model; onPause must be called before a second onResume, because
     * binding a text property that is already bound replaces the earlier binding.
     */
    @Override
    public void onResume() {

        // The mets value.
        ObjectBinding<Double> mets = Bindings.when(dataModel.currentMetsBinding().isNotNull()).then(dataModel
                .currentMetsBinding()).otherwise(0D);
        // Null METS falls back to 0, so the label shows "0.0" rather than failing; with one
        // decimal a value of 7.46 shows as "7.5".
        metsValue.textProperty().bind(Bindings.format("%#.1f", mets)); //$NON-NLS-1$

        // The mets relative to the target mets.
        targetMetsValue.textProperty().bind(dataModel.metsPercentOfTargetMetsStringBinding());

        // The speed value.
        FTBindings.bind(speedValue.textProperty(), dataModel.loadValueProperty(ELoadValueType.SPEED), new SpeedConverter(dataModel
                .speedUnitProperty()));
        // Listing speedUnitProperty as the dependency makes the label refresh whenever the unit
        // changes, for example when it switches between unit types.
        speedUnit.textProperty().bind(Bindings.createStringBinding(
                () -> EnumTranslator.translate(dataModel.speedUnitProperty().get()), dataModel.speedUnitProperty()));

        // The elevation value.
        FTBindings.bind(elevationValue.textProperty(), dataModel.loadValueProperty(ELoadValueType.ELEVATION),
                new ElevationConverter());

    }

    /**
     * Releases only the text bindings from onResume; the labels keep their last text, and the
     * button disable bindings made in the constructor stay active.
     */
    @Override
    public void onPause() {
        metsValue.textProperty().unbind();
        targetMetsValue.textProperty().unbind();
        speedValue.textProperty().unbind();
        elevationValue.textProperty().unbind();
        speedUnit.textProperty().unbind();
    }

    /**
     * Decrease buttons are disabled when recording is not running, when the value is already at or
     * below 0, or during full recovery; increase buttons use the same running and recovery checks
     * plus an upper limit.
     */
    private void createButtons(ExerciseEcgDataController exerciseController) {
        decreaseSpeedButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_LEFT));
        decreaseSpeedButton.setId("DecreaseSpeedButton"); //$NON-NLS-1$
        decreaseSpeedButton.getStyleClass().addAll("sidebar-tool", "recorder-button");  //$NON-NLS-1$ //$NON-NLS-2$
        decreaseSpeedButton.setOnAction(event -> exerciseController.decreaseSpeed());

        // The or-chain re-evaluates on any change of its three inputs; a speed of exactly 0
        // disables the button, so the controller is never asked to go below zero.
        decreaseSpeedButton.disableProperty().bind(exerciseController.runningProperty().not()
                .or(Bindings.lessThanOrEqual(dataModel.currentSpeedBinding(), 0))
                .or(dataModel.fullRecoveryProperty()));

        increaseSpeedButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_RIGHT));
        increaseSpeedButton.setId("IncreaseSpeedButton"); //$NON-NLS-1$
        increaseSpeedButton.getStyleClass().addAll("sidebar-tool", "recorder-button");  //$NON-NLS-1$ //$NON-NLS-2$
        increaseSpeedButton.setOnAction(event -> exerciseController.increaseSpeed());
        // Enabled only while running and not in full recovery, and then only below the limit:
        // current 11.5 with max 12 stays enabled, while 12.0 with max 12 disables it.
        increaseSpeedButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {

            double current = dataModel.currentSpeedBinding().get();
            int max = dataModel.maxSpeedProperty().get();
            boolean fullRecovery = dataModel.fullRecoveryProperty().get();
            boolean running = exerciseController.runningProperty().get();

            if (running && !fullRecovery) {
                return (current >= max);
            }
            return true;
        }, exerciseController.runningProperty(), dataModel.currentSpeedBinding(), dataModel.maxSpeedProperty(), dataModel
                .fullRecoveryProperty()));

        decreaseElevationButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_DOWN));
        decreaseElevationButton.setId("DecreaseElevationButton"); //$NON-NLS-1$
        decreaseElevationButton.getStyleClass().addAll("sidebar-tool", "recorder-button");  //$NON-NLS-1$ //$NON-NLS-2$
        decreaseElevationButton.setOnAction(event -> exerciseController.decreaseElevation());
        // Mirrors the speed rule for elevation: disabled when not running, at or below 0
        // elevation, or in full recovery.
        decreaseElevationButton.disableProperty().bind(exerciseController.runningProperty().not()
                .or(Bindings.lessThanOrEqual(dataModel.currentElevationBinding(), 0))
                .or(dataModel.fullRecoveryProperty()));

        increaseElevationButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_UP));
        increaseElevationButton.setId("IncreaseElevationButton"); //$NON-NLS-1$
        increaseElevationButton.getStyleClass().addAll("sidebar-tool", "recorder-button");  //$NON-NLS-1$ //$NON-NLS-2$
        increaseElevationButton.setOnAction(event -> exerciseController.increaseElevation());
        // Same rule as the speed increase, compared against maxElevationProperty; at current 15
        // with max 15 the button is disabled.
        increaseElevationButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {

            double current = dataModel.currentElevationBinding().get();
            int max = dataModel.maxElevationProperty().get();
            boolean fullRecovery = dataModel.fullRecoveryProperty().get();
            boolean running = exerciseController.runningProperty().get();

            if (running && !fullRecovery) {
                return (current >= max);
            }
            return true;
        }, exerciseController.runningProperty(), dataModel.currentElevationBinding(), dataModel.maxElevationProperty(),
                dataModel.fullRecoveryProperty()));

        GridPane.setHalignment(increaseSpeedButton, HPos.RIGHT);
        GridPane.setHalignment(increaseElevationButton, HPos.RIGHT);
    }
}
