/*
 * Starts a JavaFX Service that creates a new RecgRecordingTask on each start, sharing one model
 * and one acquisition buffer. The automatic-interpretation flag is exposed as a property and
 * copied into each new task.
 */
package ch.schiller.recording.recg;

import ch.schiller.recording.recg.acquire.RecgAcquiringBuffer;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class RecgRecordingService extends Service<Void> {
  private final IRestingEcgModel recgModel;
  private final RecgAcquiringBuffer acquiringBuffer;
  /**
   * The default is true. It is read only in createTask, so a change affects the next start, not a
   * task that is already running.
   */
  private final BooleanProperty useAutomaticInterpretation = new SimpleBooleanProperty(true);

  public RecgRecordingService(final IRestingEcgModel recgModel, final RecgAcquiringBuffer acquiringBuffer) {
    this.recgModel = recgModel;
    this.acquiringBuffer = acquiringBuffer;
  }

  /**
   * @return the recgModel
   */
  public IRestingEcgModel getRecgModel() {
    return recgModel;
  }

  /**
   * @return the acquiringBuffer
   */
  public RecgAcquiringBuffer getAcquiringBuffer() {
    return acquiringBuffer;
  }

  public BooleanProperty useAutomaticInterpretationProperty() {
    return useAutomaticInterpretation;
  }

  @Override
  protected Task<Void> createTask() {
    // Each start or restart gets a fresh task, but all tasks use the same model and buffer
    // instances.
    final RecgRecordingTask task = new RecgRecordingTask(recgModel, acquiringBuffer);
    task.setUseAutomaticInterpretation(useAutomaticInterpretation.get());
    return task;
  }
}
