/*
 * Builds the acquisition screen. A step chooser drives select, which takes from the wiring the
 * controller for the chosen step, moves the data listeners of that step's trials pane onto it, and
 * rebuilds the side column. Start and cancel go to whichever controller is current when clicked,
 * and stop goes through endTrial. The enabled state of every action and of the chooser is bound to
 * whether any of the three controllers is running, so the step cannot change during a trial.
 * Trials panes are cached per pre step, so a pre step and its post step share one pane. onCreate
 * must run before the actions are used, because setting the first step there is what creates the
 * controller.
 */
package ch.schiller.workstation.spiro;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.acquire.SpirometryDataController;
import ch.schiller.recording.spiro.acquire.incentive.IncentivePane;
import ch.schiller.recording.spiro.ui.QualityNode;
import ch.schiller.recording.spiro.ui.ReferenceMeasurementPane;
import ch.schiller.recording.spiro.ui.SpirometryRecorderHeader;
import ch.schiller.recording.spiro.ui.TestCriteriaPane;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.ViewType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The acquisition of a spirometry: choose the step (FVC, SVC or MVV, pre or post), start the spirometer,
 * watch the live curves with the test criteria (FVC), the incentive animation for children (FVC), the predicted
 * values and the quality; stop takes the trial into the recording, cancel drops it. The smoking entry and the
 * store close the recording.
 */
final class SpiroAcquireView extends ActivityView {

    private final SpiroWiring wiring;
    /**
     * Offers the constants at ordinals 1 through 6, since copyOfRange excludes its end index 7.
     * select and pane fold these onto ordinals 1–3, so they depend on this order of the enum.
     */
    private final ChoiceBox<ESpirometryStepType> step = new ChoiceBox<>(FXCollections.observableArrayList(
            Arrays.copyOfRange(ESpirometryStepType.values(), 1, 7)));
    /**
     * Holds one trials pane per pre step, created on first use by pane; the post step of the same
     * manoeuvre reuses it.
     */
    private final Map<ESpirometryStepType, TrialsPane> trials = new EnumMap<>(ESpirometryStepType.class);
    private final SpirometryRecorderHeader header;
    private final TestCriteriaPane criteria = new TestCriteriaPane();
    private final ReferenceMeasurementPane references = new ReferenceMeasurementPane();
    /**
     * Null unless the patient's age at construction calls for the animation; onCreate and select
     * both test for null.
     */
    private IncentivePane incentive;
    private final BorderPane layout = new BorderPane();
    private final VBox side = new VBox(12);
    /**
     * The controller of the chosen step. It stays null until the first select, which onCreate
     * triggers by setting the chooser's value.
     */
    private SpirometryDataController controller;

    SpiroAcquireView(SpiroWiring wiring) {
        super(wiring.navigator, ViewType.Acquisition, null);
        this.wiring = wiring;
        setTitle(SpiroWiring.text("Acquire.Title"));
        header = new SpirometryRecorderHeader(wiring.model);
        step.setId("SpiroStep");
        step.setConverter(stepText());
        // The listener fires only when the value changes, so choosing the current step again does
        // not rebuild the controller or the panes.
        step.valueProperty().addListener((obs, old, value) -> select(value));
        // The lambda reads the field when clicked, not now, so start and cancel always reach the
        // controller of the latest select.
        ActivityAction start = SpiroWiring.action("Start", () -> controller.startRecording());
        ActivityAction stop = SpiroWiring.action("Stop", this::endTrial);
        ActivityAction cancel = SpiroWiring.action("Cancel", () -> controller.cancelRecording());
        ActivityAction smoking = SpiroWiring.action("Smoking", this::editSmoking);
        ActivityAction store = SpiroWiring.action("Store", wiring::store);
        getActions().setAll(smoking, cancel, stop, start, store);
        // True while any manoeuvre is recording. The bindings below allow start and store only
        // when idle, and stop and cancel only during a trial.
        var running = wiring.fvc.runningProperty().or(wiring.svc.runningProperty()).or(wiring.mvv.runningProperty());
        start.disabledProperty().bind(running);
        stop.disabledProperty().bind(running.not());
        cancel.disabledProperty().bind(running.not());
        store.disabledProperty().bind(running);
        // Locking the chooser while running keeps select from moving the listeners off a
        // controller in the middle of a trial.
        step.disableProperty().bind(running);
        // The age is copied once rather than bound, so the criteria keep the age read when the
        // view was built.
        criteria.ageProperty().set(wiring.model.ageProperty().get());
        // The criteria follow only the FVC controller, which matches select adding this pane for
        // FVC steps alone.
        criteria.startOfTestOkProperty().bind(wiring.fvc.startOfTestOkProperty());
        criteria.forcedExpirationTimeProperty().bind(wiring.fvc.forcedExpirationTimeProperty());
        criteria.forcedExpirationTimeOkProperty().bind(wiring.fvc.forcedExpirationTimeOkProperty());
        criteria.endOfTestVolumeProperty().bind(wiring.fvc.endOfTestVolumeProperty());
        criteria.endOfTestVolumeOkProperty().bind(wiring.fvc.endOfTestVolumeOkProperty());
        // Whether there is an incentive animation is decided once per view, from the age as it
        // stands at construction.
        if (SpirometryUtils.showIncentiveView(wiring.model.ageProperty().get())) {
            incentive = new IncentivePane();
            // the animation moves by fixed pixel distances (its jump, the swim to the sign), which need this room
            incentive.setPrefSize(680, 460);
            incentive.peakExpiratoryFlowProperty().bind(wiring.fvc.peakExpiratoryFlowProperty());
            incentive.forcedVitalCapacityProperty().bind(wiring.fvc.forcedVitalCapacityProperty());
            incentive.runningProperty().bind(wiring.fvc.runningProperty());
            incentive.referenceMeasurementsProperty().bind(wiring.model.referenceMeasurementsProperty());
        }
        references.referenceMeasurementsProperty().bind(wiring.model.referenceMeasurementsProperty());
        references.lowerLimitMeasurementsProperty().bind(wiring.model.lowerLimitMeasurementsProperty());
        references.reportTypeProperty().bind(wiring.model.reportTypeProperty());
        references.pefUnitProperty().bind(wiring.model.pefUnitProperty());
        // The standard and normals are read once from the events that acquire wrote before it
        // navigated here.
        var events = wiring.model.eventsProperty().get();
        header.measurementStandardProperty().set(SpirometryUtils.getMeasurementStandard(events));
        header.normalsProperty().set(SpirometryUtils.getNormal(events));
    }

    @Override
    protected Region onCreate() {
        layout.setTop(new VBox(6, header, step));
        layout.setRight(side);
        // The wider column leaves room for the incentive's preferred width of 680 next to the
        // other panes.
        side.setPrefWidth(incentive == null ? 340 : 700);
        layout.setStyle("-fx-padding: 8");
        // Setting the value fires the chooser's listener, so select builds the controller and the
        // panes before the view is shown.
        step.setValue(ESpirometryStepType.Pre_FVC);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        header.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        header.onPause();
        // Cancelling when the view is left stops a trial in progress instead of letting it keep
        // recording behind another view.
        if (controller != null) {
            controller.cancelRecording();
        }
    }

    /** Sets up the step's controller, its trials and the panes that belong to the manoeuvre. */
    void select(ESpirometryStepType value) {
        // The old pane is found through the controller's own step type, which still holds the
        // previous step because wiring.controller sets the new one only afterwards.
        if (controller != null) {
            TrialsPane old = pane(controller.stepTypeProperty().get());
            controller.removeDataListener(old.fv);
            controller.removeDataListener(old.vt);
        }
        // A pre step and a post step of the same manoeuvre get the same controller object,
        // reconfigured for the new step. Removing the listeners first keeps a pane from being
        // registered twice on it.
        controller = wiring.controller(value);
        TrialsPane pane = pane(value);
        // Only FVC steps feed the flow-volume curve; every step feeds the volume-time curve.
        if (value.isFvc()) {
            controller.addDataListener(pane.fv);
        }
        controller.addDataListener(pane.vt);
        // Post mode is set on both curves every time, because a pre step and a post step share one
        // pane.
        pane.fv.postModeProperty().set(value.isPost());
        pane.vt.postModeProperty().set(value.isPost());
        // the header builds its title when the step type changes, with the PRE/POST mode set before
        header.postModeProperty().set(value.isPost());
        header.stepTypeProperty().set(value);
        // Refreshes the pane with Post data for a post step and Pre data otherwise.
        pane.refresh(value.isPost() ? ESpirometryDataType.Post : ESpirometryDataType.Pre);
        layout.setCenter(pane);
        // Folds the step onto its pre step: ordinal 4 gives (3 % 3) + 1 = 1, and ordinal 1 gives 0
        // + 1 = 1. The quality node then gets that pre step and the step three ordinals later.
        ESpirometryStepType pre = ESpirometryStepType.values()[(value.ordinal() - 1) % 3 + 1];
        QualityNode quality = new QualityNode(pre, ESpirometryStepType.values()[pre.ordinal() + 3]);
        quality.eventsProperty().bind(wiring.model.eventsProperty());
        quality.ageProperty().bind(wiring.model.ageProperty());
        // FVC steps list four signals; any other step lists a single one, SVC for an SVC step and
        // MVV otherwise.
        references.getMeasurementSignals().setAll(value.isFvc() ? java.util.List.of(ENumericSignal.SPIRO_FVC, ENumericSignal.SPIRO_FEV1_0,
                ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ENumericSignal.SPIRO_PEF)
                : java.util.List.of(value.isSvc() ? ENumericSignal.SPIRO_SVC : ENumericSignal.SPIRO_MVV));
        // The column is rebuilt from scratch each time: quality and references, then for FVC the
        // criteria inserted at index 1 between them, and the incentive appended last.
        side.getChildren().setAll(quality, references);
        if (value.isFvc()) {
            side.getChildren().add(1, criteria);
            if (incentive != null) {
                side.getChildren().add(incentive);
            }
        }
    }

    private TrialsPane pane(ESpirometryStepType value) {
        // Uses the same fold as select, so a pre step and its post step map to one key;
        // computeIfAbsent creates each pane only once.
        ESpirometryStepType pre = ESpirometryStepType.values()[(value.ordinal() - 1) % 3 + 1];
        return trials.computeIfAbsent(pre, p -> new TrialsPane(wiring, p));
    }

    /** Ends the trial: the controller evaluates it (asking when the FVC criteria fail) and the model takes it. */
    private void endTrial() {
        // Stopping first lets the controller evaluate the trial before acceptTrial checks whether
        // it has data. The pane is refreshed only when a trial was taken.
        controller.stopRecording();
        if (wiring.acceptTrial(controller)) {
            pane(step.getValue()).refresh(step.getValue().isPost() ? ESpirometryDataType.Post : ESpirometryDataType.Pre);
        }
    }

    /** The smoking entry: status, cigarettes a day, years smoking and since quitting; pack years follow. */
    private void editSmoking() {
        var smoking = wiring.smoking;
        ChoiceBox<ESmokingStatus> status = new ChoiceBox<>(FXCollections.observableArrayList(ESmokingStatus.values()));
        status.setConverter(SpiroWiring.enumText());
        // The bidirectional binding writes each choice straight into the smoking model. It is
        // undone once the dialog closes, so the discarded choice box no longer holds the property.
        status.valueProperty().bindBidirectional(smoking.smokingStatusProperty());
        TextField perDay = number(smoking.smokingIntensityProperty().get());
        TextField years = number(smoking.smokingYearsProperty().get());
        TextField quit = number(smoking.nonSmokingYearsProperty().get());
        Label packYears = new Label();
        // Every keystroke writes to the model, and text that does not parse clears the value. For
        // example "12,5" parses to 12.5 and is stored as 12 cigarettes a day, while the year
        // fields keep the fraction.
        perDay.textProperty().addListener((o, a, b) -> smoking.smokingIntensityProperty().set(parse(b) == null ? null : parse(b).intValue()));
        years.textProperty().addListener((o, a, b) -> smoking.smokingYearsProperty().set(parse(b)));
        quit.textProperty().addListener((o, a, b) -> smoking.nonSmokingYearsProperty().set(parse(b)));
        // Pack years follow the smoking model, so the label updates as the fields are edited.
        packYears.textProperty().bind(smoking.packYearsBinding());
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addColumn(0, new Label(SpiroWiring.text("Smoking.Status")), new Label(SpiroWiring.text("Smoking.PerDay")),
                new Label(SpiroWiring.text("Smoking.Years")), new Label(SpiroWiring.text("Smoking.Quit")),
                new Label(SpiroWiring.text("Smoking.PackYears")));
        grid.addColumn(1, status, perDay, years, quit, packYears);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(SpiroWiring.text("Smoking"));
        dialog.getDialogPane().setId("SmokingDialog");
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
        // showAndWait blocks until the dialog closes. The edits are already in the model by then,
        // so closing it any way keeps them.
        dialog.showAndWait();
        status.valueProperty().unbindBidirectional(smoking.smokingStatusProperty());
        // Writes the entry into the events right away, replacing any earlier smoking event.
        wiring.applySmoking();
    }

    private static TextField number(Number value) {
        // A null value gives an empty field.
        TextField field = new TextField(value == null ? "" : String.valueOf(value));
        field.setPrefColumnCount(6);
        return field;
    }

    private static Double parse(String text) {
        try {
            // Accepts a comma as the decimal sign: " 2,5 " becomes "2.5" and parses to 2.5. Blank
            // or unparseable text gives null, so clearing a field clears its value.
            return text == null || text.isBlank() ? null : Double.valueOf(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static StringConverter<ESpirometryStepType> stepText() {
        return new StringConverter<>() {
            @Override
            public String toString(ESpirometryStepType value) {
                // The label is the translation of "Step." followed by the constant's name.
                return value == null ? "" : SpiroWiring.text("Step." + value.name());
            }

            @Override
            public ESpirometryStepType fromString(String string) {
                // A ChoiceBox only turns values into text, so the reverse direction is not
                // supported.
                throw new UnsupportedOperationException();
            }
        };
    }
}
