/*
 * Marks one exercise step's load area on the summary chart, filling downward and styled per step
 * type.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.ecg.pdms.model.EExerciseStepType;

import javafx.scene.chart.NumberAxis;

/**
 * Polygon highlighting the load of an exercise step.
 */
public final class LoadPolygon extends AbstractSummaryPolygon {

  /**
   * The CSS class is "loadpolygon-" followed by the lower-cased step type name.
   */
  public LoadPolygon(final NumberAxis xAxis, final NumberAxis yAxis, final EExerciseStepType stepType) {
    super(xAxis, yAxis, EFillDirection.DOWN);
    getStyleClass().add("loadpolygon-" + stepType.name().toLowerCase());
  }
}
