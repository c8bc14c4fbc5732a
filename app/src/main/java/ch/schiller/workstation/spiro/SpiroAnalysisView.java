/*
 * Builds the review screen for the spirometry that the wiring loaded. One tab per manoeuvre holds
 * a trials pane keyed by its pre step, and a data type chooser refreshes all of them. Every change
 * of the model's events refreshes the panes and recomputes the quadrant chart. The side column
 * binds the quality, sensor and smoking panes to the same events, and the interpretation editor
 * works on the model directly. Save and PDF both go through the wiring, which holds the model, and
 * save is enabled only while the model is dirty and editable.
 */
package ch.schiller.workstation.spiro;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryModel;
import ch.schiller.recording.spiro.chart.QuadrantChart;
import ch.schiller.recording.spiro.ui.QualityNode;
import ch.schiller.recording.spiro.ui.SensorInfoPane;
import ch.schiller.recording.spiro.ui.SmokingInfoPane;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.ETemperature;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.recording.spiro.ISpirometryModel;
import ch.schiller.recording.spiro.interpretation.SpirometryPlaceholderProvider;
import ch.schiller.recording.spiro.interpretation.SpirometryPlaceholderSupport;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recg.InterpretationPane;

import ch.schiller.recording.spiro.ESpirometryDataType;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The analysis of a new or stored spirometry: for each manoeuvre the curves and the measurement table (delete a
 * trial), the quadrant chart of FEV1/VC against FVC % predicted, the quality grades, sensor and smoking info, and the
 * interpretation editor with the spirometry acronyms and placeholders; save the edits, print a PDF of a chosen
 * report format.
 */
final class SpiroAnalysisView extends ActivityView {

    private final SpiroWiring wiring;
    private final QuadrantChart quadrant = new QuadrantChart();
    private final VBox side = new VBox(12);

    SpiroAnalysisView(SpiroWiring wiring) {
        super(wiring.navigator, ViewType.Review, null);
        this.wiring = wiring;
        setTitle(SpiroWiring.text("Analysis.Title"));
        ActivityAction save = SpiroWiring.action("Save", wiring::save);
        // Save is disabled while there are no unsaved edits or the recording cannot be edited.
        save.disabledProperty().bind(wiring.model.dirtyBinding().not().or(wiring.model.editableBinding().not()));
        getActions().setAll(save, SpiroWiring.action("Pdf", wiring::exportPdf));
    }

    @Override
    protected Region onCreate() {
        TabPane tabs = new TabPane();
        // pre/post shows the best values, pre or post also each trial with its delete button
        ChoiceBox<ESpirometryDataType> type = new ChoiceBox<>(FXCollections.observableArrayList(ESpirometryDataType.values()));
        type.setId("SpiroDataType");
        type.setConverter(SpiroWiring.enumText());
        java.util.List<TrialsPane> panes = new java.util.ArrayList<>();
        // One listener refreshes all three panes with the chosen type.
        type.valueProperty().addListener((obs, old, value) -> panes.forEach(p -> p.refresh(value)));
        for (ESpirometryStepType pre : new ESpirometryStepType[] {ESpirometryStepType.Pre_FVC, ESpirometryStepType.Pre_SVC,
                ESpirometryStepType.Pre_MVV}) {
            TrialsPane pane = new TrialsPane(wiring, pre);
            panes.add(pane);
            // a stored SVC or MVV trial shows whole (the FVC's time axis follows the guideline)
            pane.vt.showAllDataProperty().set(!pre.isFvc());
            // Fills the pane once before any type is chosen or any event changes.
            pane.refresh(null);
            // Each pane adds its own listener, so a single change of the events runs the quadrant
            // computation once per tab. The listener reads the chosen type at the moment of the
            // change.
            wiring.model.eventsProperty().addListener((obs, old, events) -> {
                pane.refresh(type.getValue());
                quadrant();
            });
            Tab tab = new Tab(SpiroWiring.text("Maneuver." + pre.name()), pane);
            tab.setId("Tab" + pre.name());
            tab.setClosable(false);
            tabs.getTabs().add(tab);
        }
        // The sensor pane gets fixed display settings: the first constant of each of the date and
        // time format enums, Celsius and meters. Nothing is read from settings here.
        SensorInfoPane sensor = new SensorInfoPane(false, new SimpleObjectProperty<>(EDateFormat.values()[0]),
                new SimpleObjectProperty<>(ETimeFormat.values()[0]), new SimpleObjectProperty<>(ETemperature.Celcius),
                new SimpleObjectProperty<>(EAltitude.Meter));
        SmokingInfoPane smoking = new SmokingInfoPane();
        QualityNode quality = new QualityNode(ESpirometryStepType.Pre_FVC, ESpirometryStepType.Post_FVC);
        sensor.eventsProperty().bind(wiring.model.eventsProperty());
        smoking.eventsProperty().bind(wiring.model.eventsProperty());
        quality.eventsProperty().bind(wiring.model.eventsProperty());
        quality.ageProperty().bind(wiring.model.ageProperty());
        quadrant.setPrefSize(320, 320);
        InterpretationPane<ISpirometryModel> editor = new InterpretationPane<>(wiring.model,
                new TextBlockProvider(ETextblockDocumentMimeType.SPIROMETRY), new SpirometryPlaceholderProvider().getPlaceholders(),
                new SpirometryPlaceholderSupport(false, null, null, null, null));
        register(editor);
        side.getChildren().setAll(quality, quadrant, sensor, smoking, editor);
        side.setPrefWidth(440);
        // Fills the chart once before any change of the events.
        quadrant();
        // The side column sits in a scroll pane fitted to its width, because together its panes
        // can be taller than the window.
        ScrollPane sideScroll = new ScrollPane(side);
        sideScroll.setFitToWidth(true);
        BorderPane layout = new BorderPane(tabs);
        layout.setTop(type);
        layout.setRight(sideScroll);
        layout.setStyle("-fx-padding: 8");
        return layout;
    }

    /** The quadrant chart's points: the best pre and post FEV1, FVC and SVC against the predicted FVC. */
    private void quadrant() {
        // Builds new SpirometryData from the model on every call, so the points reflect the trials
        // the model holds now, including deleted ones.
        SpirometryModel model = wiring.model;
        SpirometryDataProvider values = new SpirometryDataProvider(model.referenceMeasurementsProperty().get(),
                model.lowerLimitMeasurementsProperty().get(), model.fillSpirometryDataWithModel(new SpirometryData()).getStepMap(),
                model.reportTypeProperty().get(), model.pefUnitProperty().get());
        // One predicted FVC serves as the reference for both the pre points and the post points.
        double predicted = values.getReference(ENumericSignal.SPIRO_FVC);
        quadrant.preFev10ValueProperty().set(values.getBestPre(ENumericSignal.SPIRO_FEV1_0));
        quadrant.preFvcValueProperty().set(values.getBestPre(ENumericSignal.SPIRO_FVC));
        quadrant.preSvcValueProperty().set(values.getBestPre(ENumericSignal.SPIRO_SVC));
        quadrant.preFvcPredValueProperty().set(predicted);
        quadrant.postFev10ValueProperty().set(values.getBestPost(ENumericSignal.SPIRO_FEV1_0));
        quadrant.postFvcValueProperty().set(values.getBestPost(ENumericSignal.SPIRO_FVC));
        quadrant.postSvcValueProperty().set(values.getBestPost(ENumericSignal.SPIRO_SVC));
        quadrant.postFvcPredValueProperty().set(predicted);
    }
}
