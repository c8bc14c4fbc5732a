/*
 * Builds one manoeuvre's trial view. The constructor picks the charts and the measurement table
 * from the pre step's manoeuvre (FVC, SVC, or otherwise MVV), ties the reference toggle to the
 * model and sends table deletions to the wiring. refresh then redraws everything from the model:
 * it reads the manoeuvre's pre and post sample lists and best trial indexes, and chooses the data
 * type. It fills the volume-time chart, and for FVC also the flow-volume chart, copies reference
 * and lower-limit values into them, and gives the table colours, best indexes and a data provider.
 * Each delete calls refresh again with the data type that the table last received from refresh.
 */
package ch.schiller.workstation.spiro;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryTableType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryModel;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.chart.ESpirometryChartType;
import ch.schiller.recording.spiro.chart.FvChart;
import ch.schiller.recording.spiro.chart.FvcVtChart;
import ch.schiller.recording.spiro.chart.ShowReferenceTool;
import ch.schiller.recording.spiro.chart.SpirometryChartUtils;
import ch.schiller.recording.spiro.chart.VtChart;
import ch.schiller.recording.spiro.ui.MeasurementTable;

import java.util.List;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The trials of one manoeuvre: flow-volume (FVC only) and volume-time charts beside the reference tool, and the
 * measurement table with the delete button of each trial; during a recording the charts also draw the live curve.
 */
final class TrialsPane extends VBox {

    /**
     * Created for every manoeuvre, but laid out and filled only for FVC.
     */
    final FvChart fv = new FvChart();
    /**
     * An FvcVtChart exactly when pre is an FVC step; the casts in refresh rely on this.
     */
    final VtChart vt;
    final MeasurementTable table = new MeasurementTable();
    private final SpiroWiring wiring;
    private final ESpirometryStepType pre;
    private final ESpirometryStepType post;

    TrialsPane(SpiroWiring wiring, ESpirometryStepType pre) {
        super(8);
        this.wiring = wiring;
        this.pre = pre;
        // The post step is the constant three places after pre in declaration order, so each post
        // step must stay three after its pre step. Pre must not be among the last three constants,
        // or values() is indexed out of bounds.
        this.post = ESpirometryStepType.values()[pre.ordinal() + 3];
        vt = pre.isFvc() ? new FvcVtChart() : new VtChart();
        // The table lists the measurements available for the manoeuvre's table type; anything that
        // is neither FVC nor SVC falls to MVV.
        table.getItems().setAll(SpirometryDataProvider.getAvailableMeasurements(
                pre.isFvc() ? ESpirometryTableType.FVC : pre.isSvc() ? ESpirometryTableType.SVC : ESpirometryTableType.MVV));
        table.deleteEnabledProperty().set(true);
        // A trial arrives as a pair of data type and trial value; only a Post key is deleted from
        // the post step, and any other key is deleted from the pre step.
        table.setDeleteConsumer(trial -> {
            // the table keeps the layout it shows (the one chosen, or the manoeuvre's during a recording)
            ESpirometryDataType shown = table.dataTypeProperty().get();
            wiring.deleteTrial(trial.getKey() == ESpirometryDataType.Post ? post : pre, trial.getValue());
            // Redrawing with the saved type rather than null keeps the layout. After the last post
            // trial of a PrePost view is deleted, the view stays PrePost and draws empty instead
            // of switching to Pre.
            refresh(shown);
        });
        // Trials are drawn as plain lines, without point markers or a legend.
        for (var chart : List.of(fv, vt)) {
            chart.setCreateSymbols(false);
            chart.setLegendVisible(false);
        }
        // the reference tool shows and hides the predicted values in the charts
        ShowReferenceTool reference = new ShowReferenceTool();
        // The toggle and the model are bound both ways, while the charts only follow the model, so
        // the model property holds the one choice.
        reference.selectedProperty().bindBidirectional(wiring.model.showReferenceProperty());
        fv.showReferenceProperty().bind(wiring.model.showReferenceProperty());
        vt.showReferenceProperty().bind(wiring.model.showReferenceProperty());
        HBox charts = pre.isFvc() ? new HBox(8, fv, vt) : new HBox(8, vt);
        // Grow is set before the reference tool is inserted at the front, so only the charts take
        // extra width.
        charts.getChildren().forEach(chart -> HBox.setHgrow(chart, Priority.ALWAYS));
        charts.getChildren().add(0, reference);
        // The charts take the spare height; the table keeps its own below them.
        VBox.setVgrow(charts, Priority.ALWAYS);
        getChildren().setAll(charts, table);
    }

    /**
     * Shows the model's trials of the manoeuvre; the data type null takes what is there (pre and post if both). Post
     * trials without a pre trial are drawn without the best pre trial beside them.
     */
    void refresh(ESpirometryDataType wanted) {
        SpirometryModel model = wiring.model;
        // Every choice below keys on the manoeuvre in the same way: FVC, then SVC, otherwise MVV.
        List<IImmutableSampleList2D> preSamples = pre.isFvc() ? model.getPreFvcSamples() : pre.isSvc() ? model.getPreSvcSamples() : model.getPreMvvSamples();
        List<IImmutableSampleList2D> postSamples = pre.isFvc() ? model.getPostFvcSamples() : pre.isSvc() ? model.getPostSvcSamples() : model.getPostMvvSamples();
        int bestPre = (pre.isFvc() ? model.bestPreFvcTrialIndexProperty() : pre.isSvc() ? model.bestPreSvcTrialIndexProperty() : model.bestPreMvvTrialIndexProperty()).get();
        int bestPost = (pre.isFvc() ? model.bestPostFvcTrialIndexProperty() : pre.isSvc() ? model.bestPostSvcTrialIndexProperty() : model.bestPostMvvTrialIndexProperty()).get();
        // With wanted null, both lists filled gives PrePost, only post gives Post, and anything
        // else gives Pre, including both empty. For example, 3 pre and 0 post trials give Pre, and
        // 0 pre and 2 post give Post.
        ESpirometryDataType type = wanted != null ? wanted
                : !preSamples.isEmpty() && !postSamples.isEmpty() ? ESpirometryDataType.PrePost
                : preSamples.isEmpty() && !postSamples.isEmpty() ? ESpirometryDataType.Post : ESpirometryDataType.Pre;
        EECGSignal flow = pre.isFvc() ? EECGSignal.SPIRO_FVC_FLOW : pre.isSvc() ? EECGSignal.SPIRO_SVC_FLOW : EECGSignal.SPIRO_MVV_FLOW;
        var guideline = SpirometryUtils.getGuideline(model.eventsProperty().get());
        // PrePost needs both lists. So 3 pre and 0 post trials asked for as PrePost draw nothing
        // and give the table no colours.
        boolean empty = type == ESpirometryDataType.Pre ? preSamples.isEmpty() : type == ESpirometryDataType.Post
                ? postSamples.isEmpty() : preSamples.isEmpty() || postSamples.isEmpty();
        // post trials alone are drawn as the trials of their own, an empty series in the place of the best pre trial
        boolean postOnly = type == ESpirometryDataType.Post && preSamples.isEmpty();
        ESpirometryDataType drawn = postOnly ? ESpirometryDataType.Pre : type;
        List<IImmutableSampleList2D> drawnPre = postOnly ? postSamples : preSamples;
        int drawnBestPre = postOnly ? bestPost : bestPre;
        // Applied once per chart, so each chart gets a newly built list for its chart type.
        Function<ESpirometryChartType, ObservableList<XYChart.Series<Number, Number>>> series = chart -> {
            ObservableList<XYChart.Series<Number, Number>> drawnSeries = empty ? FXCollections.observableArrayList()
                    : SpirometryChartUtils.createDataSeries(guideline, chart, drawn, drawnPre, postSamples, drawnBestPre, bestPost, flow);
            if (postOnly && !empty) {
                drawnSeries.add(new XYChart.Series<>());
            }
            return drawnSeries;
        };
        List<XYChart.Series<Number, Number>> vtSeries = series.apply(ESpirometryChartType.VT);
        vt.getData().setAll(vtSeries);
        // The volume is inverted only for FVC, and only when the guideline asks for it.
        vt.invertedVolumeProperty().set(pre.isFvc() && guideline.useInvertedFvcVolume());
        if (pre.isFvc()) {
            fv.getData().setAll(series.apply(ESpirometryChartType.FV));
            if (!empty) {
                // Flow-volume strokes use the chosen type and the real best pre index, not the
                // post-only substitutes used for the series.
                SpirometryChartUtils.updateStrokeStyles(type, fv.getData(), bestPre, bestPost);
                // Guideline info is drawn only when there are series, using the same substituted
                // data as the series.
                SpirometryChartUtils.updateGuidelineInfo((FvcVtChart) vt, drawn, drawnPre, postSamples, drawnBestPre, bestPost,
                        model.eventsProperty().get());
            }
            // Reference and limit values are copied, not bound, so the charts change only at the
            // next refresh.
            fv.fvcReferenceProperty().set(model.fvcReferenceBinding().get());
            fv.pefReferenceProperty().set(model.pefReferenceBinding().get());
            fv.fvcLowerLimitProperty().set(model.fvcLowerLimitBinding().get());
            fv.pefLowerLimitProperty().set(model.pefLowerLimitBinding().get());
            fv.mef75ReferenceProperty().set(model.mef75ReferenceBinding().get());
            fv.mef50ReferenceProperty().set(model.mef50ReferenceBinding().get());
            fv.mef25ReferenceProperty().set(model.mef25ReferenceBinding().get());
            fv.mef75LowerLimitProperty().set(model.mef75LowerLimitBinding().get());
            fv.mef50LowerLimitProperty().set(model.mef50LowerLimitBinding().get());
            fv.mef25LowerLimitProperty().set(model.mef25LowerLimitBinding().get());
            ((FvcVtChart) vt).fev10ReferenceProperty().set(model.fev10ReferenceBinding().get());
            ((FvcVtChart) vt).fev10LowerLimitProperty().set(model.fev10LowerLimitBinding().get());
            vt.referenceProperty().set(model.fvcReferenceBinding().get());
            vt.lowerLimitProperty().set(model.fvcLowerLimitBinding().get());
        } else {
            // MVV gets NaN, since it has no reference here. Its time axis then ends at the largest
            // x of any vt point, rounded up (5.2 gives 6), or at the available time when there are
            // no points.
            vt.referenceProperty().set(pre.isSvc() ? model.svcReferenceBinding().get() : Double.NaN);
            vt.lowerLimitProperty().set(pre.isSvc() ? model.svcLowerLimitBinding().get() : Double.NaN);
            // with all data shown (stored trials) the time axis spans the longest trial
            vt.maxTimeProperty().set(Math.ceil(vtSeries.stream().flatMap(s -> s.getData().stream())
                    .mapToDouble(d -> d.getXValue().doubleValue()).max().orElse(vt.availableTimeBinding().get())));
        }
        // The vt strokes give the colour lists the table shows; an empty view passes two empty
        // lists.
        Pair<List<String>, List<String>> colors = empty ? Pair.of(List.of(), List.of())
                : SpirometryChartUtils.updateStrokeStyles(type, vtSeries, bestPre, bestPost);
        table.setColors(colors.getKey(), colors.getValue());
        table.postAvailableProperty().set(!postSamples.isEmpty());
        table.bestPreTrialIndexProperty().set(bestPre);
        table.bestPostTrialIndexProperty().set(bestPost);
        // A new SpirometryData filled from the model supplies the step map, so the table reads the
        // model's current values.
        table.setDataProvider(new SpirometryDataProvider(model.referenceMeasurementsProperty().get(),
                model.lowerLimitMeasurementsProperty().get(),
                model.fillSpirometryDataWithModel(new SpirometryData()).getStepMap(), model.reportTypeProperty().get(),
                model.pefUnitProperty().get()));
        // The delete consumer reads this value back to redraw the same layout.
        table.dataTypeProperty().set(type);
        // Only Post counts post trials; both Pre and PrePost count pre trials.
        table.trialCountProperty().set(type == ESpirometryDataType.Post ? postSamples.size() : preSamples.size());
    }
}
