/*
 * Holds one acquired exercise step: the ExerciseStep with its step type, its duration and an int
 * end time. All four are final fields set in the constructor and returned unchanged by the
 * getters.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.time.Duration;

public final class ExerciseAcquireStep {

  private final EExerciseStepType stepType;
  private final ExerciseStep step;
  private final int endTime;
  private final Duration stepDuration;

  /**
   * Arguments come in the order end time, duration, step, type, unlike the field order, and none
   * is checked for null.
   */
  public ExerciseAcquireStep(final int endTime, final Duration stepDuration, final ExerciseStep step, final EExerciseStepType stepType) {
    this.endTime = endTime;
    this.stepDuration = stepDuration;
    this.step = step;
    this.stepType = stepType;
  }

  public int getEndTime() {
    return endTime;
  }

  public Duration getDuration() {
    return stepDuration;
  }

  public ExerciseStep getStep() {
    return step;
  }

  public EExerciseStepType getStepType() {
    return stepType;
  }
}
