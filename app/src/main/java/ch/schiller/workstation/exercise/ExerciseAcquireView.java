/*
 * Builds the live exercise screen around the one ExerciseEcgDataController held by the wiring. The
 * parts are: header charts that swap by phase, a side column of info panes and live averages, a
 * bottom status with a load-change pane chosen by exercise type, and the phase actions. Each
 * action's disabled state is a binding on the controller's running and busy flags and the model's
 * phase, so buttons enable themselves as the test moves through warm-up, work and recovery.
 * Pausing the view cancels the recording, and destroying it disposes the load-change pane.
 */
package ch.schiller.workstation.exercise;

import static ch.schiller.workstation.exercise.ExerciseWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.acquire.AbstractLoadChangePane;
import ch.schiller.recording.exercise.acquire.BikeLoadChangePane;
import ch.schiller.recording.exercise.acquire.BorgEventAction;
import ch.schiller.recording.exercise.acquire.EExercisePhase;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.acquire.ExerciseInterpretationRecorderHeader;
import ch.schiller.recording.exercise.acquire.LactateEventAction;
import ch.schiller.recording.exercise.acquire.LoadInfoPane;
import ch.schiller.recording.exercise.acquire.ProtocolInfoPane;
import ch.schiller.recording.exercise.acquire.ToggleNIBPAction;
import ch.schiller.recording.exercise.acquire.TreadmillLoadChangePane;
import ch.schiller.recording.exercise.acquire.VitalInfoPane;
import ch.schiller.recording.exercise.acquire.chart.ExerciseRecorderTrendHeader;
import ch.schiller.recording.exercise.ui.ExerciseAveragesPane;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.recording.ui.acquire.AbstractOnlineView;
import ch.schiller.recording.ui.acquire.IRecorderHeader;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.util.Arrays;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The exercise test: 001's live ECG with the trend charts above it (the interpretation header with the results
 * in recovery), the vital, load and protocol panes and the live averages (the last 10 s over the reference) beside
 * it, the load change shown below; the phase actions (start with the pre-test, next step, exercise, hold, recovery,
 * full recovery, end, cancel), automatic NIBP, Borg and lactate. Leaving the screen while the test runs cancels it.
 */
final class ExerciseAcquireView extends AbstractOnlineView {

    /**
     * Shared with the wiring; every phase action calls into it.
     */
    private final ExerciseEcgDataController controller;
    /**
     * Bike or treadmill pane, fixed at construction; kept so onDestroy can dispose it.
     */
    private final AbstractLoadChangePane loadChange;

    ExerciseAcquireView(Navigator navigator, ExerciseWiring wiring) {
        // Creates the headers before the private constructor runs, because super needs them as an
        // argument and the body must also register them.
        this(navigator, wiring, new Headers(wiring.controller));
    }

    private ExerciseAcquireView(Navigator navigator, ExerciseWiring wiring, Headers headers) {
        super(navigator, ViewType.Acquisition, SchillerIconViewFactory.createGlyph(ESchillerIcon.HEARTBEAT), headers);
        this.controller = wiring.controller;
        ExerciseEcgAcquireModel model = controller.getDataModel();
        // Read once, so the title, the load-change pane and the pause action do not follow a later
        // type change.
        EExerciseType type = model.exerciseTypeProperty().get();
        setTitle(text("Acquire.Title", EnumTranslator.translate(type)));
        register(headers);

        VitalInfoPane vital = new VitalInfoPane(controller);
        LoadInfoPane load = new LoadInfoPane(controller);
        ProtocolInfoPane protocol = new ProtocolInfoPane(controller, true);
        protocol.setBikeProtocols(wiring.protocols(EExerciseType.Bicycle));
        protocol.setTreadmillProtocols(wiring.protocols(EExerciseType.Treadmill));
        register(vital);
        register(load);
        register(protocol);
        ExerciseAveragesPane averages = new ExerciseAveragesPane(model.amplitudeProperty(), model.speedProperty(),
                Arrays.asList(EWaveWidgetAmplitude.values()), Arrays.asList(EWaveWidgetSpeed.values()));
        averages.setId("LiveAverages");
        register(averages);
        // The averages show the last 10 s average against the reference average, with lead layout,
        // lead order and J point taken from the model.
        bindWhenDisplayed(averages.leadConfigProperty(), model.leadConfigurationProperty());
        bindWhenDisplayed(averages.leadOrderProperty(), model.leadOrderProperty());
        bindWhenDisplayed(averages.jPointProperty(), model.jPointProperty());
        bindWhenDisplayed(averages.sampleDataProperty(), model.last10sAverageProperty());
        bindWhenDisplayed(averages.measurementsProperty(), model.last10sMeasurementsProperty());
        bindWhenDisplayed(averages.referenceSampleDataProperty(), model.referenceAverageProperty());
        VBox.setVgrow(averages, Priority.ALWAYS);
        // The magnifier tool sits directly above the averages it belongs to, and the averages take
        // all spare height.
        VBox side = new VBox(12, vital, load, protocol, averages.getMagnifierTool(), averages);
        // Fixed at 400 wide, so the ECG area keeps the rest of the width.
        side.setPrefWidth(400);
        side.setMinWidth(400);
        side.setStyle("-fx-padding: 8");
        rightNodeProperty().set(side);

        // A treadmill gets a pane whose speed unit follows the model; every other type gets the
        // bike pane.
        if (type == EExerciseType.Treadmill) {
            TreadmillLoadChangePane treadmill = new TreadmillLoadChangePane(model);
            treadmill.speedUnitProperty().bind(model.speedUnitProperty());
            loadChange = treadmill;
        } else {
            loadChange = new BikeLoadChangePane(model);
        }
        Label status = new Label();
        status.setId("ExerciseStatus");
        // Both properties are listed as dependencies, so the text is recomputed when either the
        // phase or the duration string changes.
        status.textProperty().bind(Bindings.createStringBinding(() -> text("Acquire.Status",
                        EnumTranslator.translate(model.exercisePhaseProperty().get()), model.testDurationStringBinding().get()),
                model.exercisePhaseProperty(), model.testDurationStringBinding()));
        HBox bottom = new HBox(16, status, loadChange);
        bottom.setStyle("-fx-padding: 6; -fx-alignment: center-left");
        bottomNodeProperty().set(bottom);

        BooleanExpression running = controller.runningProperty();
        // True when most phase actions must be disabled: no test is running, or the controller is
        // busy.
        BooleanExpression idle = running.not().or(controller.busyProperty());
        // Elapsed test time in whole milliseconds, passed to the Borg and lactate actions as a
        // supplier, so they get the value current when they call it.
        Supplier<Integer> testTime = () -> (int) model.testDurationProperty().get().toMillis();
        // Start needs no test running and a protocol chosen.
        ActivityAction start = phaseAction("Acquire.Start", controller::startPre,
                running.or(model.protocolProperty().isNull()));
        ActivityAction next = phaseAction("Acquire.Next", controller::next, idle);
        // Work may only follow the warm-up phase.
        ActivityAction work = phaseAction("Acquire.Work", controller::startWork, idle.or(phase(model, EExercisePhase.WARMUP).not()));
        // One button for both: while held or paused it resumes, otherwise it holds; its label
        // follows the same condition.
        ActivityAction hold = phaseAction("Acquire.Hold", () -> {
            if (model.holdProperty().get() || model.pauseProperty().get()) {
                controller.resume();
            } else {
                controller.hold();
            }
        }, idle.or(phase(model, EExercisePhase.WORK).not()));
        hold.textProperty().bind(Bindings.when(model.holdProperty().or(model.pauseProperty()))
                .then(text("Acquire.Resume")).otherwise(text("Acquire.Hold")));
        // Pause is offered only during work and not while already held or paused; only treadmill
        // tests get it in the action list.
        ActivityAction pause = phaseAction("Acquire.Pause", controller::pause,
                idle.or(phase(model, EExercisePhase.WORK).not()).or(model.holdProperty()).or(model.pauseProperty()));
        ActivityAction recovery = phaseAction("Acquire.Recovery", controller::startRecovery,
                idle.or(phase(model, EExercisePhase.WORK).not()));
        // Full recovery is possible in the recovery phase and only until it has been set.
        ActivityAction fullRecovery = phaseAction("Acquire.FullRecovery", controller::fullRecovery,
                idle.or(phase(model, EExercisePhase.RECOVERY).not()).or(model.fullRecoveryProperty()));
        // End and cancel are both enabled only while running; cancel asks first and then discards
        // the test.
        ActivityAction end = phaseAction("Acquire.End", controller::stopRecording, running.not());
        ActivityAction cancel = phaseAction("Acquire.Cancel", this::cancel, running.not());
        ToggleNIBPAction nibp = new ToggleNIBPAction();
        nibp.activeProperty().bindBidirectional(controller.useDeviceNibpProperty());
        // Checked once at construction: if there is no NIBP device then, the toggle stays
        // disabled.
        nibp.setDisabled(DataDevices.getInstance().getNibpDevice() == null);
        BorgEventAction borg = new BorgEventAction(model, testTime);
        borg.disabledProperty().bind(running.not());
        LactateEventAction lactate = new LactateEventAction(model, testTime);
        lactate.disabledProperty().bind(running.not());
        register(lactate);
        getActions().setAll(start, next, work, hold, recovery, fullRecovery, end, cancel, nibp, borg, lactate);
        if (type == EExerciseType.Treadmill) {
            // Index 4 places pause right after hold and before recovery.
            getActions().add(4, pause);
        }
    }

    private static BooleanExpression phase(ExerciseEcgAcquireModel model, EExercisePhase phase) {
        // Wraps the equality binding so it can be combined with or and not.
        return BooleanExpression.booleanExpression(model.exercisePhaseProperty().isEqualTo(phase));
    }

    /**
     * Creates the wiring's action and binds its disabled state for the action's whole lifetime.
     */
    private static ActivityAction phaseAction(String key, Runnable run, BooleanExpression disabled) {
        ActivityAction action = ExerciseWiring.action(key, run);
        action.disabledProperty().bind(disabled);
        return action;
    }

    @Override
    protected void initialize() {
        // The layout follows the streamed lead configuration whenever DataDevices changes it.
        layoutProperty().bind(Bindings.createObjectBinding(
                () -> layout(DataDevices.getInstance().fxLeadConfigurationProperty().get()),
                DataDevices.getInstance().fxLeadConfigurationProperty()));
    }

    /** The live grid for the streamed leads: 12 leads in four columns, others in one. */
    static EViewLayout layout(ELeadConfiguration leads) {
        // With no configuration the count is 0. A layout must match both the lead count and the
        // column count, which is 4 for 12 leads and 1 otherwise. For example, 12 leads pick the
        // 12-signal, four-column layout. When nothing matches, _1x12 is used.
        int count = leads == null ? 0 : leads.getSignals().size();
        return Arrays.stream(EViewLayout.values()).filter(l -> l.getSignalCount() == count)
                .filter(l -> l.getColumnCount() == (count == 12 ? 4 : 1)).findFirst().orElse(EViewLayout._1x12);
    }

    /** Cancels the test, after asking: nothing of it is kept. */
    private void cancel() {
        // Only an explicit YES cancels; closing the dialog or choosing any other button leaves the
        // test running.
        Dialogs.showConfirmation(text("Title"), text("Acquire.CancelQuestion"), "CancelExerciseDialog")
                .filter(b -> b.getButtonData() == ButtonBar.ButtonData.YES).ifPresent(b -> controller.cancelRecording());
    }

    @Override
    public void onPause() {
        // Leaving the screen cancels any running test before the base class pauses the view.
        controller.cancelRecording();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The base teardown runs first, then the load-change pane is disposed.
        super.onDestroy();
        loadChange.dispose();
    }

    /** The trend charts above the ECG; in recovery the summary with the measurements and the results instead. */
    private static final class Headers extends StackPane implements IRecorderHeader {
        private final ExerciseRecorderTrendHeader trends;
        private final ExerciseInterpretationRecorderHeader results;

        Headers(ExerciseEcgDataController controller) {
            trends = new ExerciseRecorderTrendHeader(controller);
            results = new ExerciseInterpretationRecorderHeader(controller);
            // Exactly one header is visible at a time: the results in recovery, the trends in
            // every other phase.
            results.visibleProperty().bind(phase(controller.getDataModel(), EExercisePhase.RECOVERY));
            trends.visibleProperty().bind(results.visibleProperty().not());
            getChildren().setAll(trends, results);
            setPrefHeight(230);
            setMinHeight(230);
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void onResume() {
            // Both headers are resumed and paused together, whichever one is visible.
            trends.onResume();
            results.onResume();
        }

        @Override
        public void onPause() {
            trends.onPause();
            results.onPause();
        }
    }
}
