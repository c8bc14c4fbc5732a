/*
 * Base grid pane for generating a custom exercise protocol from step counts and durations the user
 * types in. It owns the work and recovery count and duration fields, all registered with one
 * validation support. It exposes those fields and the column titles so subclasses can lay them
 * out. Subclasses supply readiness, the step list and a step cap. When no valid work step count is
 * entered, the count is derived from the maximal exercise duration, the recovery phase and that
 * cap.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.NumberTextField;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.controlsfx.validation.ValidationSupport;

public abstract class AbstractProtocolGenerationPane extends GridPane {

  /**
   * Time held back from the maximal exercise duration before work steps are counted in
   * computeNrOfWorkSteps.
   */
  private final static Duration EXPECTED_REFERENCING_DURATION = Duration.ofSeconds(10);

  /**
   * Shared by every number and duration field, including those a subclass creates through
   * getValidationSupport, so one validation state covers the whole pane.
   */
  private final ValidationSupport validationSupport = new ValidationSupport();
  private final Label workTitle = new Label(I18N.translate(AbstractProtocolGenerationPane.class,
          "AbstractProtocolGenerationPane.Work"));
  private final Label recoverTitle = new Label(I18N.translate(AbstractProtocolGenerationPane.class,
          "AbstractProtocolGenerationPane.Recover"));
  private final Label nrOfStepsTitle = new Label(I18N.translate(AbstractProtocolGenerationPane.class,
          "AbstractProtocolGenerationPane.NrOfSteps"));
  private final Label durationTitle = new Label(I18N.translate(AbstractProtocolGenerationPane.class,
          "AbstractProtocolGenerationPane.StepDuration"));

  private final NumberTextField nrOfWorkStepsField;
  private final NumberTextField nrOfRecoverStepsField;
  private final DurationTextEdit workDurationField;
  private final DurationTextEdit recoverDurationField;

  private final Duration maxExerciseDuration;

  public AbstractProtocolGenerationPane(final Duration maxExerciseDuration,
      final boolean hasRamp) {
    this.maxExerciseDuration = maxExerciseDuration;
    getStyleClass().add("protocol-generation-pane");

    nrOfWorkStepsField = new NumberTextField(validationSupport, true, 4);
    nrOfWorkStepsField.setMaxFractionsAllowed(0);
    // Work step counts are whole numbers from 1 to 100.
    nrOfWorkStepsField.setLowerLimit(BigDecimal.valueOf(1));
    nrOfWorkStepsField.setUpperLimit(BigDecimal.valueOf(100));
    // With a ramp the work step count is not entered; hiding and unmanaging the field removes it
    // from the layout, and while its validated text is null getNrOfWorkSteps computes the count
    // instead.
    nrOfWorkStepsField.setVisible(!hasRamp);
    nrOfWorkStepsField.setManaged(!hasRamp);
    workDurationField = new DurationTextEdit(validationSupport);

    nrOfRecoverStepsField = new NumberTextField(validationSupport, true, 4);
    nrOfRecoverStepsField.setMaxFractionsAllowed(0);
    nrOfRecoverStepsField.setLowerLimit(BigDecimal.valueOf(1));
    nrOfRecoverStepsField.setUpperLimit(BigDecimal.valueOf(100));
    recoverDurationField = new DurationTextEdit(validationSupport);
  }

  /** Indicates whether protocol generation is ready. */
  protected abstract BooleanBinding generateReady();

  /** Returns the generate step list from all entered data. */
  protected abstract List<CustomExerciseProtocolStep> getStepList();

  /** Return the maximal number of steps allowed. */
  protected abstract int getMaxStepCount();

  protected final ValidationSupport getValidationSupport() {
    return validationSupport;
  }

  protected final Duration getWorkDuration() {
    return workDurationField.validatedValueProperty().get();
  }

  protected final int getNrOfWorkSteps() {
    // A null validated text means no valid count was entered, so the count is derived from the
    // available time instead of being parsed.
    if (nrOfWorkStepsField.validatedTextProperty().get() == null) {
      return computeNrOfWorkSteps();
    } else {
      return Integer.parseInt(nrOfWorkStepsField.validatedTextProperty().get());
    }
  }

  private int computeNrOfWorkSteps() {
    // Example: 45 minutes is 2700 s; removing 10 s leaves 2690 s; two 60 s recovery steps leave
    // 2570 s; with 180 s work steps, integer division gives 14.
    Duration durationForLoadSteps = maxExerciseDuration.minus(EXPECTED_REFERENCING_DURATION)
            .minus(getRecoverDuration().multipliedBy(getNrOfRecoverSteps()));

    int nrOfSteps;
    nrOfSteps = (int) (durationForLoadSteps.getSeconds() / getWorkDuration().getSeconds());

    // The subclass cap wins when it is smaller, so a cap of 12 turns 14 into 12.
    return Math.min(getMaxStepCount(), nrOfSteps);
  }

  protected final Duration getRecoverDuration() {
    return recoverDurationField.validatedValueProperty().get();
  }

  /**
   * There is no null check here: the recovery count field must hold valid text, because
   * Integer.parseInt throws NumberFormatException on null, and computeNrOfWorkSteps relies on this
   * too.
   */
  protected final int getNrOfRecoverSteps() {
    return Integer.parseInt(nrOfRecoverStepsField.validatedTextProperty().get());
  }

  protected final Label getWorkTitle() {
    return workTitle;
  }

  protected final Label getNrOfStepsTitle() {
    return nrOfStepsTitle;
  }

  protected final NumberTextField getNrOfWorkStepsField() {
    return nrOfWorkStepsField;
  }

  protected final NumberTextField getNrOfRecoverStepsField() {
    return nrOfRecoverStepsField;
  }

  protected final DurationTextEdit getWorkDurationField() {
    return workDurationField;
  }

  protected final DurationTextEdit getRecoverDurationField() {
    return recoverDurationField;
  }

  protected final Label getDurationTitle() {
    return durationTitle;
  }

  protected final Label getRecoverTitle() {
    return recoverTitle;
  }
}
