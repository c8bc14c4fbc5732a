/*
 * Builds the analysis screen of a resting ECG around the one RestingEcgModel held by RecgWiring.
 * The screen has a top bar, tabs for rhythm, averages with editable fiducial points, measurement
 * table and athlete criteria, and a side column with the info panes, the algorithm choice and the
 * interpretation editor. The constructor only sets up the toolbar actions, which call back into
 * the wiring; onCreate builds the nodes, and each follows the model through bindWhenDisplayed or
 * listeners. The fiducial and chest pain spinners write edits back into the model, and the
 * remeasure action then works from those edited points.
 */
package ch.schiller.workstation.recg;

import static ch.schiller.workstation.recg.RecgAcquireView.algorithms;
import static ch.schiller.workstation.recg.RecgWiring.action;
import static ch.schiller.workstation.recg.RecgWiring.text;

import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.DisplayFilterAction;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.recg.RecgTextBlockProvider;
import ch.schiller.recording.recg.interpretation.RestingEcgPlaceholderProvider;
import ch.schiller.recording.recg.interpretation.RestingEcgPlaceholderSupport;
import ch.schiller.recording.recg.ui.AxisInfoPane;
import ch.schiller.recording.recg.ui.CCAAInfoPane;
import ch.schiller.recording.recg.ui.EtmSport2017Pane;
import ch.schiller.recording.recg.ui.EtmSportPane;
import ch.schiller.recording.recg.ui.HRInfoPane;
import ch.schiller.recording.recg.ui.IRestingEcgModel;
import ch.schiller.recording.recg.ui.IntervalInfoPane;
import ch.schiller.recording.recg.ui.LVHInfoPane;
import ch.schiller.recording.recg.ui.MeasurementInfoPane;
import ch.schiller.recording.recg.ui.MeasurementTable;
import ch.schiller.recording.recg.ui.ReinterpretationInfo;
import ch.schiller.recording.recg.ui.RestingEcgModel;
import ch.schiller.recording.recg.ui.vectorecg.VectorEcgPane;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.recording.ui.OfflineEcgView;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The analysis of a new or stored resting ECG: the rhythm with the display filter, the averages with
 * their fiducial points, the measurement table, the info panes, the criteria for athletes and CCAA where the
 * algorithm asks for them, the interpretation editor and the reinterpretation hint; actions to remeasure, open the
 * vector ECG, save the edits and export PDF and CSV.
 */
final class RecgAnalysisView extends ActivityView {

    /**
     * The five points a user may move on the averages, in the order of their rows; fiducials()
     * makes one spinner per entry, so adding a signal here adds a row.
     */
    private static final List<ECalculatedSignal> FIDUCIALS = List.of(ECalculatedSignal.P_ON, ECalculatedSignal.P_OFF,
            ECalculatedSignal.QRS_ON, ECalculatedSignal.QRS_OFF, ECalculatedSignal.T_OFF);

    private final RecgWiring wiring;
    private final RestingEcgModel model;

    RecgAnalysisView(Navigator navigator, RecgWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.wiring = wiring;
        this.model = wiring.model;
        setTitle(text("Analysis.Title"));
        DisplayFilterAction filter = new DisplayFilterAction(Arrays.asList(EApplicableFilter.values()));
        // Two-way binding, so choosing a filter in the toolbar changes the model's display filter
        // and with it the filtered rhythm the rhythm view draws.
        filter.displayFilterProperty().bindBidirectional(model.displayFilterProperty());
        ActivityAction remeasure = action("Remeasure", wiring::remeasure);
        // Disabled while a remeasure task runs, because remeasuring follows that task's running
        // state, and whenever the model is not editable; a second task cannot be started on top of
        // the first.
        remeasure.disabledProperty().bind(wiring.remeasuring.or(model.editableBinding().not()));
        ActivityAction save = action("Save", wiring::save);
        // Enabled only when the model has unsaved changes and is editable.
        save.disabledProperty().bind(model.dirtyBinding().not().or(model.editableBinding().not()));
        // The CSV action looks up the window through the content's scene when pressed, so the view
        // must have been created by then; the vector action builds a new vector screen on each
        // press.
        getActions().setAll(filter, remeasure, action("Vector", () -> navigator.navigate(vectorView())), save,
                action("Pdf", wiring::exportPdf), action("Csv", () -> wiring.exportCsv(getContent().getScene().getWindow())));
    }

    @Override
    protected Region onCreate() {
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        ReinterpretationInfo reinterpretation = new ReinterpretationInfo(model);
        register(reinterpretation);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Patient data on the left and the reinterpretation hint on the right; the growing spacer
        // between them pushes the hint to the far edge.
        HBox top = new HBox(16, patient, spacer, reinterpretation);

        OfflineEcgView rhythm = OfflineEcgView.createOfflineViewWithTimeline(new SimpleObjectProperty<>(EViewLayout._3x3),
                new SimpleObjectProperty<>(EViewLayout._2x6), model.rhythmSpeedProperty(), model.rhythmAmplitudeProperty());
        rhythm.setId("RhythmView");
        bindWhenDisplayed(rhythm.leadConfigurationProperty(), model.leadconfigProperty());
        // The rhythm view draws the model's filtered rhythm, so the toolbar filter changes what is
        // shown here.
        bindWhenDisplayed(rhythm.sampleDataProperty(), model.filteredRhythmSampleDataProperty());
        OfflineEcgView averages = OfflineEcgView.createOfflineView(new SimpleObjectProperty<>(EViewLayout._3x3),
                new SimpleObjectProperty<>(EViewLayout._4x3), model.averageSpeedProperty(), model.averageAmplitudeProperty());
        averages.setId("AveragesView");
        // The same five points that FIDUCIALS lists, so moving a spinner and remeasuring moves the
        // markers drawn here.
        averages.getDisplayedMarkers().setAll(EMarker.P_ONSET, EMarker.P_OFFSET, EMarker.QRS_ONSET, EMarker.QRS_OFFSET,
                EMarker.T_OFFSET);
        bindWhenDisplayed(averages.leadConfigurationProperty(), model.leadconfigProperty());
        bindWhenDisplayed(averages.sampleDataProperty(), model.averageSampleDataProperty());
        MeasurementTable table = new MeasurementTable();
        table.leadOrderProperty().set(ELeadOrder.STANDARD);
        bindWhenDisplayed(table.leadConfigProperty(), model.leadconfigProperty());
        bindWhenDisplayed(table.measurementsProperty(), model.measurementsProperty());
        EtmSportPane sport = new EtmSportPane(model);
        EtmSport2017Pane sport2017 = new EtmSport2017Pane(model);
        register(sport);
        register(sport2017);
        // Each athlete pane is shown only while the model enables its criteria; with both off the
        // Athletes tab is still there but empty.
        shownWhen(sport, model.etmSportEnabledProperty());
        shownWhen(sport2017, model.etmSport2017EnabledProperty());

        TabPane tabs = new TabPane(new Tab(text("Tab.Rhythm"), rhythm),
                new Tab(text("Tab.Averages"), new BorderPane(averages, null, null, fiducials(), null)),
                new Tab(text("Tab.Measurements"), new ScrollPane(table)),
                new Tab(text("Tab.Athletes"), new VBox(8, sport, sport2017)));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        CCAAInfoPane ccaa = new CCAAInfoPane();
        VBox side = new VBox(12, infoPanes(new HRInfoPane(), new IntervalInfoPane(), new AxisInfoPane(), new LVHInfoPane(),
                ccaa), algorithm(), editor());
        // The CCAA pane is created first so it sits among the info panes and gets their
        // measurement binding, then hidden unless the model enables CCAA.
        shownWhen(ccaa, model.ccaaEnabledProperty());
        side.setStyle("-fx-padding: 8");
        SplitPane center = new SplitPane(tabs, new ScrollPane(side));
        center.setDividerPositions(0.56);
        BorderPane content = new BorderPane(center, top, null, null, null);
        content.setStyle("-fx-padding: 8");
        return content;
    }

    /**
     * Every pane gets the same measurement set as the table, so all of them change together after
     * a remeasure or a fiducial edit.
     */
    private Node infoPanes(MeasurementInfoPane... panes) {
        for (MeasurementInfoPane pane : panes) {
            bindWhenDisplayed(pane.measurementsProperty(), model.measurementsProperty());
        }
        HBox box = new HBox(16, panes);
        box.setId("InfoPanes");
        return box;
    }

    /** The interpretation algorithm and, for CCAA, its inputs; changing them recommends a reinterpretation. */
    private Node algorithm() {
        ChoiceBox<EInterpretationAlgorithm> choice = new ChoiceBox<>(
                FXCollections.observableArrayList(EInterpretationAlgorithm.values()));
        choice.setId("InterpretationAlgorithm");
        choice.setConverter(algorithms());
        choice.valueProperty().bindBidirectional(model.interpretationAlgorithmProperty());
        choice.disableProperty().bind(model.editableBinding().not());
        CheckBox bypass = new CheckBox(text("Ccaa.Bypass"));
        bypass.selectedProperty().bindBidirectional(model.ccaaBypassProperty());
        // Chest pain time in minutes, from 0 to 72 hours (4320 minutes) in steps of 15.
        Spinner<Integer> chestPain = new Spinner<>(0, 72 * 60, 0, 15);
        chestPain.setEditable(true);
        // Only signals changes of the model's chest pain time; its listener copies the value into
        // the spinner, and toMinutes drops seconds, so 90 seconds shows as 1 minute.
        ObjectProperty<Duration> chestPainShown = new SimpleObjectProperty<>();
        bindWhenDisplayed(chestPainShown, model.ccaaChestPainTimeProperty());
        chestPainShown.addListener((obs, old, now) -> chestPain.getValueFactory().setValue(
                (int) model.ccaaChestPainTimeProperty().get().toMinutes()));
        // Sets the start value once, since the listener above fires only on later changes.
        chestPain.getValueFactory().setValue((int) model.ccaaChestPainTimeProperty().get().toMinutes());
        // A value that does not change fires no change event, so the model-to-spinner and
        // spinner-to-model listeners stop after one round.
        chestPain.valueProperty().addListener((obs, old, minutes) -> model.ccaaChestPainTimeProperty().set(
                Duration.ofMinutes(minutes)));
        HBox ccaaInputs = new HBox(8, bypass, new Label(text("Ccaa.ChestPain")), chestPain);
        shownWhen(ccaaInputs, model.ccaaEnabledProperty());
        return new VBox(6, new HBox(8, new Label(text("Analysis.Algorithm")), choice), ccaaInputs);
    }

    /** The fiducial points of the averages in ms from their start: the inputs of the remeasure. */
    private Node fiducials() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        grid.setStyle("-fx-padding: 8");
        grid.add(new Label(text("Fiducials.Title")), 0, 0, 2, 1);
        // A change signal for the measurement set: each spinner's listener re-reads its point
        // whenever the set is replaced, including after setFiducialMs stores an edit.
        ObjectProperty<IImmutableMeasurementSet> shown = new SimpleObjectProperty<>();
        bindWhenDisplayed(shown, model.measurementsProperty());
        int row = 1;
        for (ECalculatedSignal signal : FIDUCIALS) {
            // 0 to 1200 ms in steps of 2 ms, one sample at the 500 Hz default rate.
            Spinner<Integer> spinner = new Spinner<>(0, 1200, 0, 2);
            spinner.setId("Fiducial_" + signal.name());
            spinner.setEditable(true);
            spinner.setPrefWidth(90);
            spinner.disableProperty().bind(model.editableBinding().not());
            Runnable show = () -> spinner.getValueFactory().setValue(fiducialMs(signal));
            shown.addListener((obs, old, now) -> show.run());
            // Fills the spinner before the edit listener is attached, so the start value is not
            // written back.
            show.run();
            // When the model refreshes the spinner, the new value equals fiducialMs and
            // setFiducialMs returns at once, which keeps the two listeners from feeding each
            // other.
            spinner.valueProperty().addListener((obs, old, ms) -> setFiducialMs(signal, ms));
            grid.addRow(row++, new Label(signal.getDisplayName()), spinner, new Label("ms"));
        }
        return grid;
    }

    /**
     * Converts a stored point from samples to ms: at 500 Hz a value of 120 gives 120 * 1000 / 500
     * = 240 ms. A missing set, a missing point or a negative value all show as 0.
     */
    private int fiducialMs(ISignal signal) {
        Measurement point = model.measurementsProperty().get() == null ? null : model.measurementsProperty().get().get(signal);
        return point == null || point.getValue() < 0 ? 0 : (int) Math.round(point.getValue() * 1000.0 / averageRate());
    }

    /** Moves the fiducial point; the measurements change only when the point lands on another sample. */
    private void setFiducialMs(ISignal signal, int ms) {
        // No change without measurements, when the model is not editable, or when the ms value
        // already matches what is shown.
        if (model.measurementsProperty().get() == null || fiducialMs(signal) == ms || !model.editableBinding().get()) {
            return;
        }
        // The stored set is read-only, so the edit goes into a writable copy, which then replaces
        // the model's set as a read-only copy and fires every view bound to the measurements.
        IMutableMeasurementSet edited = model.measurementsProperty().get().cloneWritable();
        // Converts back to samples and rounds: at 500 Hz, 241 ms gives 120.5, rounded to 121,
        // which reads back as 242 ms, so the spinner snaps to the sample grid.
        edited.put(new Measurement(signal, EResolution.NONE, (int) Math.round(ms * averageRate() / 1000.0)));
        model.measurementsProperty().set(edited.cloneReadOnly());
    }

    /**
     * Sampling rate of the averages in hertz, or 500 while no averages are loaded; both
     * conversions use it, so a point keeps its sample index while the rate stays the same.
     */
    private double averageRate() {
        IImmutableSampleList2D averages = model.averageSampleDataProperty().get();
        return averages == null ? 500 : averages.getMetaData().getSamplingFrequency().getHertz();
    }

    private Node editor() {
        RecgTextBlockProvider textBlocks = new RecgTextBlockProvider();
        bindWhenDisplayed(textBlocks.measurementsProperty(), model.measurementsProperty());
        InterpretationPane<IRestingEcgModel> editor = new InterpretationPane<>(model, textBlocks,
                new RestingEcgPlaceholderProvider().getPlaceholders(),
                new RestingEcgPlaceholderSupport(false, null, null, null, null));
        register(editor);
        return editor;
    }

    /** The vector ECG screen: the loops of the averages; the parameter grid stays behind the licence. */
    private ActivityView vectorView() {
        VectorEcgPane pane = new VectorEcgPane(model, true, true);
        // Restyles the nodes with the corpus style class found under the pane at this point:
        // transparent fill and a grey outline.
        pane.lookupAll(".corpus").forEach(outline -> outline.setStyle("-fx-fill: transparent; -fx-stroke: #808080"));
        ActivityView view = new ActivityView(getNavigator(), ViewType.Review, null) {
            @Override
            protected Region onCreate() {
                return pane;
            }
        };
        view.setTitle(text("Vector.Title"));
        view.register(pane);
        return view;
    }

    /**
     * Binds managed as well as visible, so a hidden node also leaves no empty space in its layout
     * box.
     */
    private static void shownWhen(Node node, ObservableBooleanValue shown) {
        node.visibleProperty().bind(shown);
        node.managedProperty().bind(shown);
    }
}
