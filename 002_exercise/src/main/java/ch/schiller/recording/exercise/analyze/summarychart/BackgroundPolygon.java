/*
 * Fills from the load curve toward the top of the plot and takes its CSS class from the step type,
 * e.g. backgroundpolygon- followed by the lower-case step name.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.ecg.pdms.model.EExerciseStepType;

import javafx.scene.chart.NumberAxis;

public final class BackgroundPolygon
    extends AbstractSummaryPolygon
{
    public BackgroundPolygon(NumberAxis xAxis, NumberAxis yAxis, EExerciseStepType stepType)
    {
        super(xAxis, yAxis, EFillDirection.UP);

        getStyleClass().add("backgroundpolygon-" + stepType.name().toLowerCase());
    }
}
