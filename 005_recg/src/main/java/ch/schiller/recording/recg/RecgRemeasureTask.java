package ch.schiller.recording.recg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

import java.time.Period;

import javafx.concurrent.Task;

/**
 * Implementation of the job/task to do the remeasure.
 */
public class RecgRemeasureTask extends Task<Pair<IImmutableMeasurementSet, Interpretation>> {
  /**
   * Created in the constructor, so the model's values are captured when the task is made, not when
   * it runs.
   */
  private final RecgRemeasureWorker worker;

  /**
   * C'tor. Creates a new instance.
   * 
   * @param dataModel
   *        the data model with the existing data. Must not be {@code null}
   * @param useAutomaticInterpretation
   *        {@code true} if and only if automatic interpretation should be used
   */
  public RecgRemeasureTask(final IRestingEcgModel dataModel, final boolean useAutomaticInterpretation) {
    worker = new RecgRemeasureWorker(dataModel, useAutomaticInterpretation);
    updateMessage(I18N.translate(RecgRemeasureTask.class, "recgmeasuretask.state.starting.text"));
  }

  @Override
  protected Pair<IImmutableMeasurementSet, Interpretation> call() throws Exception {
    updateMessage(I18N.translate(RecgRemeasureTask.class, "recgmeasuretask.state.measuring.text"));
    worker.doETMMeasuring();

    // Measurements and interpretation from the single worker run are returned together as the task
    // value.
    return Pair.of(getMeasurements(), getInterpretation());
  }

  public Interpretation getInterpretation() {
    return worker.getInterpretation();
  }

  public IImmutableSampleList2D getAverageData() {
    return worker.getRemeasuredSampleData();
  }

  public IImmutableMeasurementSet getMeasurements() {
    return worker.getRemeasuredMeasurements();
  }

  public Period getAge() {
    return worker.getAge();
  }
}
