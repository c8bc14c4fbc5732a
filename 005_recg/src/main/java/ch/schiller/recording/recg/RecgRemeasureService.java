/*
 * Runs a remeasure as a JavaFX Service. Each start creates a RecgRemeasureTask from the current
 * model and flag, and the task produces the new measurements paired with the interpretation.
 */
package ch.schiller.recording.recg;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class RecgRemeasureService extends Service<Pair<IImmutableMeasurementSet, Interpretation>> {
  /**
   * Must hold a model before start, because the task's worker reads the model's properties at
   * construction. A null here fails in createTask.
   */
  private final ObjectProperty<IRestingEcgModel> dataModel = new SimpleObjectProperty<>();
  private final BooleanProperty useAutomaticInterpretation = new SimpleBooleanProperty(true);

  /**
   * @return the dataModel
   */
  public ObjectProperty<IRestingEcgModel> dataModelProperty() {
    return dataModel;
  }

  public BooleanProperty useAutomaticInterpretationProperty() {
    return useAutomaticInterpretation;
  }

  @Override
  protected Task<Pair<IImmutableMeasurementSet, Interpretation>> createTask() {
    // Both property values are read once per start, so later changes apply only to the next run.
    return new RecgRemeasureTask(dataModel.get(), useAutomaticInterpretation.get());
  }
}
