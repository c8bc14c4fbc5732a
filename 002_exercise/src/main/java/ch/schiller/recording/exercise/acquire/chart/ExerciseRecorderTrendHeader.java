/*
 * Builds the clickable header strip shown while an exercise is recorded. From left to right it
 * holds a sidebar with a two-scale change tool, then the summary chart, the ST trend chart and the
 * ST measurement chart, each under its own legend. All three legends follow one show-legend flag
 * in the data model, and a click on the header toggles that flag. Lifecycle calls are passed on to
 * the three charts. The scale tool is tied to the model's summary and ST trend scales only between
 * onResume and onPause.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.fx.components.wavewidget.ChartScaleChangeTool;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ExerciseSummaryChartLegend;
import ch.schiller.recording.exercise.analyze.summarychart.SummaryTrendChartLegend;
import ch.schiller.recording.ui.acquire.IRecorderHeader;
import ch.schiller.ui.UIUtils;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ExerciseRecorderTrendHeader extends GridPane implements IRecorderHeader {

    private final ExerciseEcgDataController controller;

    private final OnlineSummaryChart summaryChart;
    private final OnlineSTMeasurementChart stMeasurementChart;
    private final OnlineSTTrendChart stTrendChart;

    /**
     * Scale 1 holds the summary chart scales and scale 2 the ST trend scales, each paired with its
     * own type's comparator; the selections are bound to the data model only while resumed.
     */
    private final ChartScaleChangeTool<EExerciseSummaryChartScale, ESTTrendChartScale> scaleChangeTool;

    public ExerciseRecorderTrendHeader(final ExerciseEcgDataController controller) {

        this.summaryChart = new OnlineSummaryChart(controller);
        this.stMeasurementChart = new OnlineSTMeasurementChart(controller);
        this.stTrendChart = new OnlineSTTrendChart(controller);
        this.controller = controller;

        // create summary legend
        final ExerciseSummaryChartLegend summaryChartLegend = new ExerciseSummaryChartLegend(false);
        // Binding managed as well as visible means a hidden legend also gives up its layout space,
        // so the chart in the same VBox can use that room.
        summaryChartLegend.visibleProperty().bind(controller.getDataModel().showChartLegendProperty());
        summaryChartLegend.managedProperty().bind(controller.getDataModel().showChartLegendProperty());

        // set the style
        this.getStyleClass().add("exercise-recorder-trend-header");

        // show a hand cursor, as the header is clickable
        this.setCursor(Cursor.HAND);

        // create barchart legend
        final STMeasurementChartLegend stOnlineBarChartLegend = new STMeasurementChartLegend();
        stOnlineBarChartLegend.visibleProperty().bind(controller.getDataModel().showChartLegendProperty());
        stOnlineBarChartLegend.managedProperty().bind(controller.getDataModel().showChartLegendProperty());

        // create st trend chart legend
        final SummaryTrendChartLegend stTrendChartLegend = new SummaryTrendChartLegend(false);
        // The ST trend legend follows the lead currently selected in the ST trend chart and the
        // model's jPoint value, in addition to the shared show-legend flag.
        stTrendChartLegend.leadProperty().bind(stTrendChart.selectedLeadProperty());
        stTrendChartLegend.jPointProperty().bind(controller.getDataModel().jPointProperty());
        stTrendChartLegend.visibleProperty().bind(controller.getDataModel().showChartLegendProperty());
        stTrendChartLegend.managedProperty().bind(controller.getDataModel().showChartLegendProperty());

        // create the recorder menus
        final VBox toolBox = new VBox();
        toolBox.getStyleClass().add("recorder-sidebar");

        scaleChangeTool = new ChartScaleChangeTool<>(EExerciseSummaryChartScale.getComparator(),
                ESTTrendChartScale.getComparator()
        );
        scaleChangeTool.getStyleClass().add("recorder-menu-button");
        // setAll fills each side of the tool with every constant of its scale enum.
        scaleChangeTool.getScale1Values().setAll(EExerciseSummaryChartScale.values());
        scaleChangeTool.getScale2Values().setAll(ESTTrendChartScale.values());

        toolBox.getChildren().add(scaleChangeTool);

        // let the summary chart grow vertically
        VBox.setVgrow(summaryChart, Priority.ALWAYS);

        // add all the elements to the main grid, start in row 0, col 0
        super.addRow(0,
                toolBox,
                new VBox(summaryChartLegend, summaryChart),
                new VBox(stTrendChartLegend, stTrendChart),
                new VBox(stOnlineBarChartLegend, stMeasurementChart)
        );
        // The constraints apply in the same order as the four columns added above: the sidebar
        // column gets Priority.NEVER and the three chart columns get Priority.ALWAYS.
        super.getColumnConstraints().addAll(
                UIUtils.newColConstraint(Priority.NEVER),
                UIUtils.newColConstraint(Priority.ALWAYS),
                UIUtils.newColConstraint(Priority.ALWAYS),
                UIUtils.newColConstraint(Priority.ALWAYS)
        );

        // add mouse click listener, which toggles the visibility of the chart legends
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, event ->
                controller.getDataModel().showChartLegendProperty().set(!controller.getDataModel().showChartLegendProperty().get())
        );
    }

    @Override
    public Node getNode() {
        return this;
    }

    @Override
    public void onStart() {
        summaryChart.onStart();
        stTrendChart.onStart();
        stMeasurementChart.onStart();
    }

    @Override
    public void onResume() {
        summaryChart.onResume();
        stTrendChart.onResume();
        stMeasurementChart.onResume();

        // Binding bidirectionally first sets the tool to the model's current scales, and from then
        // on a change on either side updates the other. Binding here and unbinding in onPause
        // means the tool follows the model only while the header is active.
        scaleChangeTool.selectedScale1Property().bindBidirectional(controller.getDataModel().summaryChartScaleProperty());
        scaleChangeTool.selectedScale2Property().bindBidirectional(controller.getDataModel().stTrendChartScaleProperty());
    }

    @Override
    public void onPause() {
        summaryChart.onPause();
        stTrendChart.onPause();
        stMeasurementChart.onPause();

        // Uses the same two property pairs as onResume, so the tool stops tracking the model while
        // paused.
        scaleChangeTool.selectedScale1Property().unbindBidirectional(controller.getDataModel().summaryChartScaleProperty());
        scaleChangeTool.selectedScale2Property().unbindBidirectional(controller.getDataModel().stTrendChartScaleProperty());
    }

    @Override
    public boolean onStop() {
        // The && short-circuits in the order summary, ST trend, then ST measurement. If one
        // chart's onStop returns false, the charts after it are not stopped and false is returned.
        return summaryChart.onStop() &&
                stTrendChart.onStop() &&
                stMeasurementChart.onStop();
    }
}
