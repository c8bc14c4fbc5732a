/*
 * Builds one grid row that edits a single step of a custom exercise protocol and writes every edit
 * straight back into the given CustomExerciseProtocolStep. The constructor picks the columns from
 * the exercise type: bicycle rows edit duration, load and the NIBP trigger, and treadmill rows
 * edit duration, speed, elevation and the NIBP trigger. Numeric fields pass their validated text
 * to setLoadValue, which parses it, converts mph to km/h and then updates or appends the matching
 * StepLoad. The step number drives the label text and every node id, so the owner calls
 * setStepNumber after renumbering. durationProperty and speedUnitProperty let the owner watch the
 * duration and switch the displayed speed unit.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.acquire.SpeedConverter;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocolStep.StepLoad;
import ch.schiller.ui.UIUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.time.Duration;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import org.controlsfx.validation.ValidationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane to configure one step of a custom bicycle or treadmill exercise protocol.
 * <p>
 * The treadmill speed can be displayed and edited either in km/h or mph.
 */
public final class ProtocolStepPane extends GridPane {

    private static final Logger LOG = LoggerFactory.getLogger(ProtocolStepPane.class);

    /**
     * Appended to the label text and to every node id through bindings, so one set call renames
     * all of them; it stays 0 until setStepNumber is called.
     */
    private final IntegerProperty stepNumber = new SimpleIntegerProperty();
    /**
     * Copy of the step duration for outside observers; it is written together with the step and
     * never holds null after construction.
     */
    private final ObjectProperty<Duration> duration = new SimpleObjectProperty<>();

    /**
     * Unit in which treadmill speed is shown and typed, km/h by default; speeds written through
     * this pane are stored in km/h whichever unit is shown.
     */
    private final ObjectProperty<ESpeed> speedUnit = new SimpleObjectProperty<>(ESpeed.kmh);

    /**
     * Edited in place by the listeners; the pane keeps no separate copy of loads, duration or NIBP
     * flag.
     */
    private final CustomExerciseProtocolStep protocolStep;
    private final Button addButton;
    private final NumberTextField speedEdit;
    private final Button deleteButton;
    /**
     * Built over speedUnit and used both to format the stored speed for display and to turn mph
     * input into km/h.
     */
    private final SpeedConverter speedConverter;

    public ProtocolStepPane(
            final EExerciseType exerciseType,
            final boolean useLoadWeight,
            final CustomExerciseProtocolStep protocolStep,
            final BooleanExpression multipleWorkStepsPresent,
            final BooleanExpression multipleRecoveryStepsPresent) {
        getStyleClass().add("protocolstep-pane");

        // Load per body weight is accepted only for bicycles, so a treadmill pane with
        // useLoadWeight fails before any node is created.
        if (exerciseType != EExerciseType.Bicycle && useLoadWeight) {
            throw new IllegalStateException("Load weight is only usable with bicycle protocol");
        }

        this.protocolStep = protocolStep;

        // Shared by every numeric field and the duration field of this pane.
        final ValidationSupport vs = new ValidationSupport();
        speedConverter = new SpeedConverter(speedUnit);

        // Ids read like "WorkProtocolStepPane3" for a Work step numbered 3 and change when the
        // number changes.
        final String idPrefix = protocolStep.getStepType().name();
        idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "ProtocolStepPane" + stepNumber.get(), stepNumber));

        addButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.PLUS_CIRCLE));
        addButton.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "AddStepButton" + stepNumber.get(), stepNumber));

        deleteButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.TRASH));
        deleteButton.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "DeleteStepButton" + stepNumber.get(), stepNumber));
        // The button is disabled while the matching expression is false; for any other step type
        // no binding is set and it stays enabled.
        if (protocolStep.getStepType() == EExerciseStepType.Work) {
            deleteButton.disableProperty().bind(multipleWorkStepsPresent.not());
        } else if (protocolStep.getStepType() == EExerciseStepType.Recover) {
            deleteButton.disableProperty().bind(multipleRecoveryStepsPresent.not());
        }

        final Label stepNameLabel = new Label();
        stepNameLabel.textProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format("%s %d", protocolStep.getStepType().name(), stepNumber.get()),
                        stepNumber));
        stepNameLabel.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "StepTypeLabel" + stepNumber.get(), stepNumber));

        final DurationTextEdit durationEdit = new DurationTextEdit(vs);
        durationEdit.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "StepDurationTextField" + stepNumber.get(), stepNumber));
        // The initial value is set before the listener is added, so it is not written back to the
        // step; durationProperty is initialised from the step directly.
        durationEdit.validatedValueProperty().set(protocolStep.getDuration());
        duration.set(protocolStep.getDuration());
        // A cleared or invalid duration arrives as null and is stored as zero, so neither the step
        // nor duration observers ever see null.
        durationEdit.validatedValueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                protocolStep.setDuration(Duration.ZERO);
                duration.set(Duration.ZERO);
            } else {
                protocolStep.setDuration(newValue);
                duration.set(newValue);
            }
        });

        // Weight mode allows two decimal places (for example 2.50 W/kg) while watt mode allows
        // none; both keep the load within 0 to 1000.
        final NumberTextField loadEdit = new NumberTextField(vs, true, useLoadWeight ? 5 : 4);
        loadEdit.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "StepLoadTextField" + stepNumber.get(), stepNumber));
        loadEdit.setMaxFractionsAllowed(useLoadWeight ? 2 : 0);
        loadEdit.setLowerLimit(BigDecimal.ZERO);
        loadEdit.setUpperLimit(BigDecimal.valueOf(1000));
        loadEdit.setVisible(exerciseType == EExerciseType.Bicycle);
        // Managed follows visibility so a hidden field takes no space in the row.
        loadEdit.setManaged(loadEdit.isVisible());

        speedEdit = new NumberTextField(vs, true, 4);
        speedEdit.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "StepSpeedTextField" + stepNumber.get(), stepNumber));
        speedEdit.setMaxFractionsAllowed(1);
        speedEdit.setLowerLimit(BigDecimal.ZERO);
        // Treadmill speed is limited to 0 to 40 with one decimal, the same range the generation
        // pane uses.
        speedEdit.setUpperLimit(BigDecimal.valueOf(40));
        speedEdit.setVisible(exerciseType == EExerciseType.Treadmill);
        speedEdit.setManaged(speedEdit.isVisible());

        final NumberTextField elevationEdit = new NumberTextField(vs, true, 4);
        elevationEdit.idProperty().bind(Bindings.createStringBinding(() -> idPrefix + "StepElevationTextField" + stepNumber.get(), stepNumber));
        elevationEdit.setMaxFractionsAllowed(1);
        elevationEdit.setLowerLimit(BigDecimal.ZERO);
        elevationEdit.setUpperLimit(BigDecimal.valueOf(25));
        elevationEdit.setVisible(exerciseType == EExerciseType.Treadmill);
        elevationEdit.setManaged(elevationEdit.isVisible());

        final CheckBox triggerNIBP = new CheckBox();
        triggerNIBP.setSelected(protocolStep.isTriggerNIBP());
        // The checkbox writes through at once; there is no separate apply step.
        triggerNIBP.selectedProperty().addListener((obs, oldValue, newValue) -> protocolStep.setTriggerNIBP(newValue));

        if (exerciseType == EExerciseType.Bicycle) {
            if (useLoadWeight) {
                // The step must already hold a WATT_PER_KILOGRAMM load here, because the map entry
                // is read without a null check.
                final DecimalFormat loadFormat = new DecimalFormat("#0.00");
                loadEdit.setText(
                        loadFormat
                                .format(protocolStep.getLoadValuesAsMap().get(ELoadValueType.WATT_PER_KILOGRAMM).getValue()));
                // Only validated text reaches the model. Text that cannot be parsed is logged
                // and ignored in setLoadValue.
                loadEdit.validatedTextProperty().addListener((obs, oldValue, newValue) -> {
                    setLoadValue(newValue, ELoadValueType.WATT_PER_KILOGRAMM, ELoadUnit.WATT_PER_KILOGRAMM);
                });

            } else {
                final DecimalFormat loadFormat = new DecimalFormat("#0");
                loadEdit.setText(loadFormat.format(protocolStep.getLoadValuesAsMap().get(ELoadValueType.WATT).getValue()));
                loadEdit.validatedTextProperty().addListener((obs, oldValue, newValue) -> {
                    setLoadValue(newValue, ELoadValueType.WATT, ELoadUnit.WATT);
                });
            }
            // The last column is right-aligned so the delete button sits at the row's right edge.
            final ColumnConstraints c6 = UIUtils.newColConstraint(10.0);
            c6.setHalignment(HPos.RIGHT);
            addRow(0, addButton, stepNameLabel, durationEdit, loadEdit, triggerNIBP, deleteButton);
            getColumnConstraints().addAll(
                    UIUtils.newColConstraint(10.0),
                    UIUtils.newColConstraint(30.0),
                    UIUtils.newColConstraint(25.0),
                    UIUtils.newColConstraint(25.0),
                    UIUtils.newColConstraint(4.0),
                    c6);
        } else if (exerciseType == EExerciseType.Treadmill) {
            // The speed text is redrawn whenever the unit changes; the first call fills the field
            // from the stored km/h value before edits are listened to.
            speedUnit.addListener((obs, oldValue, newValue) -> updateSpeedEditText());
            updateSpeedEditText();
            speedEdit.validatedTextProperty().addListener( (obs, oldValue, newValue) -> {
                // convertUnit is read on each edit, so the number is taken in whatever unit is
                // shown at that moment.
                setLoadValue(newValue, ELoadValueType.SPEED, convertUnit());
            });

            final DecimalFormat elevationFormat = new DecimalFormat("#0.0");
            elevationEdit.setText(
                    elevationFormat
                            .format(protocolStep.getLoadValuesAsMap().get(ELoadValueType.ELEVATION).getValue()));
            elevationEdit.validatedTextProperty().addListener( (obs, oldValue, newValue) -> {
                setLoadValue(newValue, ELoadValueType.ELEVATION, ELoadUnit.PERCENT);
            });
            final ColumnConstraints c7 = UIUtils.newColConstraint(8.0);
            c7.setHalignment(HPos.RIGHT);
            addRow(0, addButton, stepNameLabel, durationEdit, speedEdit, elevationEdit, triggerNIBP, deleteButton);
            getColumnConstraints().addAll(
                    UIUtils.newColConstraint(8.0), // add
                    UIUtils.newColConstraint(14.0), // step
                    UIUtils.newColConstraint(16.0), // duration
                    UIUtils.newColConstraint(25.0), // speed
                    UIUtils.newColConstraint(25.0), // elevation
                    UIUtils.newColConstraint(4.0), // NIBP
                    c7);
        }
    }

    /**
     * Reads the stored speed and lets the converter format it in the current display unit.
     */
    private void updateSpeedEditText() {
        final LoadValue lv = protocolStep.getLoadValuesAsMap().get(ELoadValueType.SPEED);
        speedEdit.setText(speedConverter.toString(lv));
    }

    /**
     * Maps the display unit to the load unit of typed values; any value other than km/h or mph
     * throws.
     */
    private ELoadUnit convertUnit() {
        switch (speedUnit.get()) {
        case kmh:
            return ELoadUnit.KMH;
        case mph:
            return ELoadUnit.MPH;
        default:
            throw new IllegalStateException("Speed must bei either km/h or mph");
        }
    }

    public ObjectProperty<Duration> durationProperty() {
        return duration;
    }

    /**
     * Renumbering updates the label and every id at once through the bindings set up in the
     * constructor.
     */
    public void setStepNumber(final int stepNumber) {
        this.stepNumber.set(stepNumber);
    }

    public CustomExerciseProtocolStep getProtocolStep() {
        return protocolStep;
    }

    /**
     * The pane only forwards the handler; adding a step is left to the owner.
     */
    public void setAddStepAction(final EventHandler<ActionEvent> action) {
        addButton.setOnAction(action);
    }

    public void setDeleteStepAction(final EventHandler<ActionEvent> action) {
        deleteButton.setOnAction(action);
    }

    /**
     * A null text is ignored; otherwise the number is parsed, converted to the stored unit and
     * written to the first load of the same type, or appended as a new StepLoad when the step has
     * none. For example "5" typed while mph is shown is converted by speedConverter to km/h and
     * stored with unit KMH.
     */
    private void setLoadValue(final String stringValue, final ELoadValueType type, final ELoadUnit unit) {
        if (stringValue == null) {
            return;
        }
        try {
            // Parsing uses the default locale's format from position 0, so the decimal separator
            // follows the locale, and a leading number followed by other characters yields just
            // that number; a text with no leading number gives null.
            final Number parsed = DecimalFormat.getNumberInstance().parse(stringValue, new ParsePosition(0));
            if (parsed == null) {
                LOG.warn("Cannot parse number in protocol editor");
                return;
            }
            final double value = getConvertedValue(parsed.doubleValue(), unit);
            boolean found = false;
            // Only the first load of the given type is updated; the loop stops there.
            for (final StepLoad load : protocolStep.getLoadValues()) {
                if (load.getLoadValueType() == type) {
                    found = true;
                    load.setLoadValue(value);
                    load.setLoadUnit(getConvertedUnit(unit));
                    break;
                }
            }
            if (!found) {
                protocolStep.getLoadValues().add(new StepLoad(type, value, getConvertedUnit(unit)));
            }
        } catch (final NumberFormatException ex) {
            LOG.warn("Cannot parse number in protocol editor", ex);
        }
    }

    public ObjectProperty<ESpeed> speedUnitProperty() {
        return speedUnit;
    }

    // Speeds entered in mph are stored in km/h.
    private double getConvertedValue(final double value, final ELoadUnit unit) {
        // Only mph values are converted; km/h, watt, W/kg and percent values pass unchanged.
        if (unit == ELoadUnit.MPH) {
            return speedConverter.convertToUnit(new LoadValue(value, unit), ESpeed.kmh);
        }
        return value;
    }

    private ELoadUnit getConvertedUnit(final ELoadUnit unit) {
        // The stored unit follows the value conversion so value and unit always agree.
        if (unit == ELoadUnit.MPH) {
            return ELoadUnit.KMH;
        }
        return unit;
    }
}
