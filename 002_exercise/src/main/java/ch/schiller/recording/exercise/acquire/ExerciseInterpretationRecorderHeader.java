/*
 * Lays out the acquire-step header as one horizontal row: a sidebar with the summary chart scale
 * selector, a column holding the legend and the summary chart, then the measurement pane and the
 * result pane. Only the chart column grows horizontally, and inside it the chart takes the spare
 * height. On resume the child components are resumed and the scale selector is bound
 * bidirectionally to the data model's summary chart scale. On pause they are paused and unbound.
 * onStop returns only the summary chart's answer.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.fx.components.wavewidget.ChartScaleChangeTool;
import ch.schiller.recording.exercise.acquire.chart.OnlineSummaryChart;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ExerciseSummaryChartLegend;
import ch.schiller.recording.ui.acquire.IRecorderHeader;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The concrete component for the summary chart and measurements of an exercise ECG during the acquire step.
 */
public final class ExerciseInterpretationRecorderHeader extends HBox implements IRecorderHeader, ILifecycleComponent {

	private final ExerciseEcgDataController controller;
	private final OnlineSummaryChart summaryChart;
	private final ExerciseRecorderMeasurementPane exerciseRecorderMeasurementPane;
	private final ExerciseRecorderResultPane exerciseRecorderResultPane;
	private final ChartScaleChangeTool<EExerciseSummaryChartScale, ?> scaleChangeTool;

	public ExerciseInterpretationRecorderHeader(ExerciseEcgDataController controller) {
		this.getStyleClass().add("exercise-interpretation-recorder-header");
		this.controller = controller;

		final ExerciseSummaryChartLegend summaryChartLegend = new ExerciseSummaryChartLegend(false);

		summaryChart = new OnlineSummaryChart(controller);
		exerciseRecorderMeasurementPane = new ExerciseRecorderMeasurementPane(controller);
		exerciseRecorderResultPane = new ExerciseRecorderResultPane(controller.getDataModel());

		VBox toolBox = new VBox();
		toolBox.getStyleClass().add("recorder-sidebar");
		// The comparator orders the scale values offered by the tool, which are all
		// EExerciseSummaryChartScale constants set just below.
		scaleChangeTool = new ChartScaleChangeTool<>(EExerciseSummaryChartScale.getComparator(), null);
		scaleChangeTool.getStyleClass().add("recorder-menu-button");

		scaleChangeTool.getScale1Values().setAll(EExerciseSummaryChartScale.values());
		toolBox.getChildren().add(scaleChangeTool);

		VBox chartVBox = new VBox(summaryChartLegend, summaryChart);

		VBox.setVgrow(summaryChart, Priority.ALWAYS);
		HBox.setHgrow(toolBox, Priority.NEVER);
		HBox.setHgrow(chartVBox, Priority.ALWAYS);
		HBox.setHgrow(exerciseRecorderMeasurementPane, Priority.NEVER);
		HBox.setHgrow(exerciseRecorderResultPane, Priority.NEVER);

		this.getChildren().addAll(toolBox, chartVBox, exerciseRecorderMeasurementPane, exerciseRecorderResultPane);
	}

	@Override
	public Node getNode() {
		return this;
	}

	@Override
	public void onResume() {
		summaryChart.onResume();
		exerciseRecorderMeasurementPane.onResume();
		exerciseRecorderResultPane.onResume();
		exerciseRecorderMeasurementPane.onResume();
		// While bound, picking a scale in the tool changes the data model's summary chart scale
		// and model changes show up in the tool; onPause removes the binding.
		scaleChangeTool.selectedScale1Property().bindBidirectional(controller.getDataModel().summaryChartScaleProperty());
		scaleChangeTool.selectedScale1Property().bindBidirectional(controller.getDataModel().summaryChartScaleProperty());
	}

	@Override
	public void onPause() {
		summaryChart.onPause();
		exerciseRecorderMeasurementPane.onPause();
		exerciseRecorderResultPane.onPause();
		exerciseRecorderMeasurementPane.onPause();
		scaleChangeTool.selectedScale1Property().unbindBidirectional(controller.getDataModel().summaryChartScaleProperty());
		scaleChangeTool.selectedScale1Property().unbindBidirectional(controller.getDataModel().summaryChartScaleProperty());
	}

	@Override
	public boolean onStop() {
		// Whether the header may stop depends only on the summary chart; the panes and the scale
		// tool are not asked.
		return summaryChart.onStop();
	}
}
