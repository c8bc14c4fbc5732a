/*
 * Bike variant of the generation pane that turns the entered initial load, load increment,
 * recovery load and step settings into a flat list of work steps followed by recovery steps. One
 * flag, fixed at construction, chooses between watt and watt per kilogram. It switches the column
 * titles and the load type and unit on every generated step. A combined binding over all required
 * fields is exposed through generateReady. In watt mode getMaxStepCount caps the derived work step
 * count so the last work load stays within 1000.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.fx.components.NumberTextField;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Label;

public final class BikeProtocolGenerationPane extends AbstractProtocolGenerationPane {

  private final Label initialLoadTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
                                                             "BikeProtocolGenerationPane.InitialLoad"));
  private final Label initialWeightLoadTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
                                                             "BikeProtocolGenerationPane.InitialWeightLoad"));

  private final Label loadDeltaTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
          "BikeProtocolGenerationPane.LoadDelta"));
  private final Label weightLoadDeltaTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
          "BikeProtocolGenerationPane.WeightLoadDelta"));
  private final Label loadTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
          "BikeProtocolGenerationPane.Load"));
  private final Label weightLoadTitle = new Label(I18N.translate(BikeProtocolGenerationPane.class,
          "BikeProtocolGenerationPane.WeightLoad"));

  /**
   * Decides the titles, the load value type and unit, and whether getMaxStepCount applies a cap.
   */
  private final boolean useLoadWeight;

  private final NumberTextField initialLoadField;
  private final NumberTextField loadDeltaField;
  private final NumberTextField loadField;


  private final BooleanBinding generateReady;

  public BikeProtocolGenerationPane(final Duration maxExerciseDuration,
      final boolean useLoadWeight,
      final boolean hasRamp) {
    super(maxExerciseDuration, hasRamp);
    this.useLoadWeight = useLoadWeight;

    getStyleClass().add("bike-protocol-generation-pane");

    // Initial load, increment and recovery load all accept whole numbers from 0 to 1000 and share
    // the parent's validation support.
    initialLoadField = new NumberTextField(getValidationSupport(), true, 4);
    initialLoadField.setMaxFractionsAllowed(0);
    initialLoadField.setLowerLimit(BigDecimal.ZERO);
    initialLoadField.setUpperLimit(BigDecimal.valueOf(1000));
    loadDeltaField = new NumberTextField(getValidationSupport(), true, 4);
    loadDeltaField.setMaxFractionsAllowed(0);
    loadDeltaField.setLowerLimit(BigDecimal.ZERO);
    loadDeltaField.setUpperLimit(BigDecimal.valueOf(1000));
    loadField = new NumberTextField(getValidationSupport(), true, 4);
    loadField.setMaxFractionsAllowed(0);
    loadField.setLowerLimit(BigDecimal.ZERO);
    loadField.setUpperLimit(BigDecimal.valueOf(1000));

    // The binding is true while any required field lacks valid input, meaning an empty validated
    // text or a null duration.
    BooleanBinding ready = initialLoadField.validatedTextProperty().isEmpty()
            .or(loadDeltaField.validatedTextProperty().isEmpty())
            .or(getWorkDurationField().validatedValueProperty().isNull())
            .or(getNrOfRecoverStepsField().validatedTextProperty().isEmpty())
            .or(loadField.validatedTextProperty().isEmpty())
            .or(getRecoverDurationField().validatedValueProperty().isNull());
    // With a ramp the work step count field is hidden and derived, so its emptiness is left out;
    // otherwise an empty count also makes the binding true.
    if (hasRamp) {
      generateReady = ready;
    } else {
      generateReady = ready.or(getNrOfWorkStepsField().validatedTextProperty().isEmpty());
    }

    layoutPane();
  }

  @Override
  public BooleanBinding generateReady() {
    return generateReady;
  }

  @Override
  public List<CustomExerciseProtocolStep> getStepList() {
    List<CustomExerciseProtocolStep> steps = new ArrayList<>();

    // The loop bound calls getNrOfWorkSteps on every pass, so the count is re-read or recomputed
    // from the fields on each iteration.
    for (int stepIndex = 0; stepIndex < getNrOfWorkSteps(); stepIndex++) {
      CustomExerciseProtocolStep workStep = new CustomExerciseProtocolStep();
      workStep.setStepType(EExerciseStepType.Work);
      workStep.setTriggerNIBP(true);
      workStep.setDuration(getWorkDuration());
      // Work loads rise linearly: with an initial load of 100 and a delta of 25, steps 0, 1 and 2
      // get 100, 125 and 150.
      workStep.getLoadValues().add(new CustomExerciseProtocolStep.StepLoad(getLoadValueType(),
              getInitialLoad() + stepIndex * getLoadDelta(),
              getLoadUnit()));
      steps.add(workStep);
    }

    // Every recovery step repeats the same duration and the single load from the recovery load
    // field.
    for (int stepIndex = 0; stepIndex < getNrOfRecoverSteps(); stepIndex++) {
      CustomExerciseProtocolStep recoverStep = new CustomExerciseProtocolStep();
      recoverStep.setStepType(EExerciseStepType.Recover);
      recoverStep.setTriggerNIBP(true);
      recoverStep.setDuration(getRecoverDuration());
      recoverStep.getLoadValues().add(new CustomExerciseProtocolStep.StepLoad(getLoadValueType(), getLoad(),
              getLoadUnit()));
      steps.add(recoverStep);
    }

    return steps;
  }

  @Override
  protected int getMaxStepCount() {
    // In watt-per-kilogram mode no cap is applied.
    if (useLoadWeight) {
      return Integer.MAX_VALUE;
    } else {
      // a zero delta keeps the load constant, so the load limit never restricts the step count
      if (getLoadDelta() == 0) {
        return Integer.MAX_VALUE;
      }
      // Integer division keeps the last work load within 1000: an initial load of 100 and a delta
      // of 25 give 36 steps, the last at 100 + 35 × 25 = 975.
      return (1000 - getInitialLoad()) / getLoadDelta();
    }
  }

  private void layoutPane() {
    // Row 0 holds the column titles and row 1 the work inputs. Row 2 holds the recovery load title
    // spanning columns 2 and 3. Row 3 holds the recovery inputs, with the recovery load field
    // spanning the same two columns.
    addRow(0, new Label(), getNrOfStepsTitle(), useLoadWeight ? initialWeightLoadTitle : initialLoadTitle,
            useLoadWeight ? weightLoadDeltaTitle : loadDeltaTitle, getDurationTitle());
    addRow(1, getWorkTitle(), getNrOfWorkStepsField(), initialLoadField, loadDeltaField, getWorkDurationField());
    add(useLoadWeight ? weightLoadTitle : loadTitle, 2, 2, 2, 1);
    add(getRecoverTitle(), 0, 3);
    add(getNrOfRecoverStepsField(), 1, 3);
    add(loadField, 2, 3, 2, 1);
    add(getRecoverDurationField(), 4, 3);
  }

  /**
   * These parsers need valid text in their fields, since Integer.parseInt throws on null or empty
   * input.
   */
  private int getInitialLoad() {
    return Integer.parseInt(initialLoadField.validatedTextProperty().get());
  }

  private int getLoadDelta() {
    return Integer.parseInt(loadDeltaField.validatedTextProperty().get());
  }

  private int getLoad() {
    return Integer.parseInt(loadField.validatedTextProperty().get());
  }

  /**
   * Load type and unit follow the same flag, so each generated load value pairs a matching type
   * and unit.
   */
  private ELoadValueType getLoadValueType() {
    return useLoadWeight ? ELoadValueType.WATT_PER_KILOGRAMM : ELoadValueType.WATT;
  }

  private ELoadUnit getLoadUnit() {
    return useLoadWeight ? ELoadUnit.WATT_PER_KILOGRAMM : ELoadUnit.WATT;
  }
}
