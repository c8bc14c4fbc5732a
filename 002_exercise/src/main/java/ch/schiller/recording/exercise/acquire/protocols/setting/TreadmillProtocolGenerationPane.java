/*
 * Collects treadmill ramp settings in the inherited grid and turns them into a list of protocol
 * steps. The settings are initial speed and elevation, increments per work step, one recovery
 * speed and elevation, step counts and durations. The constructor builds and limits the fields,
 * combines their emptiness into one binding and lays them out in four rows. getStepList and
 * getMaxStepCount read the fields' validated text at call time with Double.parseDouble, which
 * throws on missing text, so they rely on that binding reporting no empty field. Speeds are tagged
 * with the unit chosen at construction and are not converted.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocolStep.StepLoad;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Label;

/**
 * Generates a list of treadmill steps including a ramp-up of the work steps.
 */
public final class TreadmillProtocolGenerationPane extends AbstractProtocolGenerationPane {

    /**
     * Set once from the constructor argument and attached to every generated speed, so speeds keep
     * the unit they were typed in.
     */
    private final ELoadUnit loadUnit;
    private final BooleanBinding generateReady;
    private final Label initialSpeedTitle;
    private final Label speedDeltaTitle;
    private final Label speedTitle;
    private final Label initialElevationTitle;
    private final Label elevationDeltaTitle;
    private final Label elevationTitle;
    private final NumberTextField initialSpeedField;
    private final NumberTextField speedDeltaField;
    private final NumberTextField speedField;
    private final NumberTextField initialElevationField;
    private final NumberTextField elevationDeltaField;
    private final NumberTextField elevationField;

    public TreadmillProtocolGenerationPane(final Duration maxExerciseDuration, final boolean hasRamp, final ESpeed speedUnit) {
        super(maxExerciseDuration, hasRamp);
        getStyleClass().add("treadmill-protocol-generation-pane");

        loadUnit = speedUnit == ESpeed.kmh ? ELoadUnit.KMH : ELoadUnit.MPH;

        // The translated unit name is passed as an argument so the speed titles show the unit in
        // use.
        initialSpeedTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.InitialSpeed",
                        EnumTranslator.translate(speedUnit)));
        speedDeltaTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.SpeedDelta",
                        EnumTranslator.translate(speedUnit)));
        speedTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.Speed",
                        EnumTranslator.translate(speedUnit)));

        initialElevationTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.InitialElevation"));
        elevationDeltaTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.ElevationDelta"));
        elevationTitle = new Label(
                I18N.translate(
                        TreadmillProtocolGenerationPane.class,
                        "TreadmillProtocolGenerationPane.Elevation"));

        // Speed fields allow 0 to 40 and elevation fields 0 to 25, each with one decimal;
        // getMaxStepCount divides these same limits by the increments.
        initialSpeedField = new NumberTextField(getValidationSupport(), true, 4);
        initialSpeedField.setMaxFractionsAllowed(1);
        initialSpeedField.setLowerLimit(BigDecimal.ZERO);
        initialSpeedField.setUpperLimit(BigDecimal.valueOf(40));
        initialElevationField = new NumberTextField(getValidationSupport(), true, 4);
        initialElevationField.setMaxFractionsAllowed(1);
        initialElevationField.setLowerLimit(BigDecimal.ZERO);
        initialElevationField.setUpperLimit(BigDecimal.valueOf(25));

        speedDeltaField = new NumberTextField(getValidationSupport(), true, 4);
        speedDeltaField.setMaxFractionsAllowed(1);
        speedDeltaField.setLowerLimit(BigDecimal.ZERO);
        speedDeltaField.setUpperLimit(BigDecimal.valueOf(40));
        elevationDeltaField = new NumberTextField(getValidationSupport(), true, 4);
        elevationDeltaField.setMaxFractionsAllowed(1);
        elevationDeltaField.setLowerLimit(BigDecimal.ZERO);
        elevationDeltaField.setUpperLimit(BigDecimal.valueOf(25));

        speedField = new NumberTextField(getValidationSupport(), true, 4);
        speedField.setMaxFractionsAllowed(1);
        speedField.setLowerLimit(BigDecimal.ZERO);
        speedField.setUpperLimit(BigDecimal.valueOf(40));

        elevationField = new NumberTextField(getValidationSupport(), true, 4);
        elevationField.setMaxFractionsAllowed(1);
        elevationField.setLowerLimit(BigDecimal.ZERO);
        elevationField.setUpperLimit(BigDecimal.valueOf(25));

        // True while at least one required field lacks a validated value, that is, while the step
        // list cannot be built yet.
        BooleanBinding ready = initialSpeedField.validatedTextProperty().isEmpty()
                .or(initialElevationField.validatedTextProperty().isEmpty())
                .or(speedDeltaField.validatedTextProperty().isEmpty())
                .or(elevationDeltaField.validatedTextProperty().isEmpty())
                .or(getWorkDurationField().validatedValueProperty().isNull())
                .or(getNrOfRecoverStepsField().validatedTextProperty().isEmpty())
                .or(speedField.validatedTextProperty().isEmpty())
                .or(elevationField.validatedTextProperty().isEmpty())
                .or(getRecoverDurationField().validatedValueProperty().isNull());
        // With a ramp, the number of work steps field is left out of the binding; without one it
        // is required too.
        if (hasRamp) {
            generateReady = ready;
        } else {
            generateReady = ready.or(getNrOfWorkStepsField().validatedTextProperty().isEmpty());
        }

        layoutPane();
    }

    private void layoutPane() {
        addRow(0, new Label(), getNrOfStepsTitle(), initialSpeedTitle, speedDeltaTitle, initialElevationTitle,
                elevationDeltaTitle, getDurationTitle());
        addRow(1, getWorkTitle(), getNrOfWorkStepsField(), initialSpeedField, speedDeltaField, initialElevationField,
                elevationDeltaField, getWorkDurationField());

        // The recovery speed and elevation titles each span two columns (2 to 3 and 4 to 5),
        // covering the initial and increment columns of the work row above.
        add(speedTitle, 2, 2, 2, 1);
        add(elevationTitle, 4, 2, 2, 1);

        add(getRecoverTitle(), 0, 3);
        add(getNrOfRecoverStepsField(), 1, 3);
        add(speedField, 2, 3, 2, 1);
        add(elevationField, 4, 3, 2, 1);
        add(getRecoverDurationField(), 6, 3);
    }

    @Override
    public BooleanBinding generateReady() {
        return generateReady;
    }

    @Override
    protected int getMaxStepCount() {
        return Math.min(getSpeedBasedMaxStepCount(), getElevationBasedMaxStepCount());
    }

    private int getSpeedBasedMaxStepCount() {
        // The cast truncates, so 40 / 3.0 = 13.33 becomes 13.
        return (int) (40.0 / getSpeedDelta());
    }

    private int getElevationBasedMaxStepCount() {
        return (int) (25.0 / getElevationDelta());
    }

    @Override
    public List<CustomExerciseProtocolStep> getStepList() {
        final List<CustomExerciseProtocolStep> steps = new ArrayList<>();
        // Work step n gets initial + n times increment for speed and elevation, each rounded half
        // up to one decimal so that sums such as 2.7 + 2 × 0.8 end as exactly 4.3 rather than
        // carrying a binary remainder.
        for (int stepIndex = 0; stepIndex < this.getNrOfWorkSteps(); stepIndex++) {
            final CustomExerciseProtocolStep workStep = new CustomExerciseProtocolStep();
            workStep.setStepType(EExerciseStepType.Work);
            // Every generated step, work and recovery, triggers an NIBP measurement.
            workStep.setTriggerNIBP(true);
            workStep.setDuration(getWorkDuration());
            double speed = getInitialSpeed() + stepIndex * getSpeedDelta();
            double elevation = getInitialElevation() + stepIndex * getElevationDelta();
            speed = BigDecimal.valueOf(speed).setScale(1, RoundingMode.HALF_UP).doubleValue();
            elevation = BigDecimal.valueOf(elevation).setScale(1, RoundingMode.HALF_UP).doubleValue();
            workStep.getLoadValues().add(new StepLoad(ELoadValueType.SPEED, speed, loadUnit));
            workStep.getLoadValues().add(new StepLoad(ELoadValueType.ELEVATION, elevation, ELoadUnit.PERCENT));
            steps.add(workStep);
        }

        // All recovery steps share the same speed, elevation and duration; these are not rounded
        // because the fields already allow only one decimal.
        for (int stepIndex = 0; stepIndex < this.getNrOfRecoverSteps(); stepIndex++) {
            final CustomExerciseProtocolStep recoverStep = new CustomExerciseProtocolStep();
            recoverStep.setStepType(EExerciseStepType.Recover);
            recoverStep.setTriggerNIBP(true);
            recoverStep.setDuration(getRecoverDuration());
            recoverStep.getLoadValues().add(new StepLoad(ELoadValueType.SPEED, getSpeed(), loadUnit));
            recoverStep.getLoadValues().add(new StepLoad(ELoadValueType.ELEVATION, getElevation(), ELoadUnit.PERCENT));
            steps.add(recoverStep);
        }
        return steps;
    }

    /**
     * Double.parseDouble expects '.' as the decimal separator whatever the locale.
     */
    private double getInitialSpeed() {
        return Double.parseDouble(initialSpeedField.validatedTextProperty().get());
    }

    private double getSpeedDelta() {
        return Double.parseDouble(speedDeltaField.validatedTextProperty().get());
    }

    private double getSpeed() {
        return Double.parseDouble(speedField.validatedTextProperty().get());
    }

    private double getInitialElevation() {
        return Double.parseDouble(initialElevationField.validatedTextProperty().get());
    }

    private double getElevationDelta() {
        return Double.parseDouble(elevationDeltaField.validatedTextProperty().get());
    }

    private double getElevation() {
        return Double.parseDouble(elevationField.validatedTextProperty().get());
    }
}
