/*
 * Builds the rhythm ECG acquisition screen around the shared RhythmEcgDataController. The start,
 * stop and cancel actions drive it and are enabled from its running and length-valid states. The
 * header shows live values from DataDevices and feeds the chosen length and the NIBP event back
 * into the controller. The header's listeners are attached in its onResume and removed in its
 * onPause, and the view's own onPause cancels a running recording.
 */
package ch.schiller.workstation.rhythmecg;

import static ch.schiller.workstation.rhythmecg.RhythmEcgWiring.action;
import static ch.schiller.workstation.rhythmecg.RhythmEcgWiring.text;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.recording.DisplayAmplitudeAction;
import ch.schiller.recording.DisplaySpeedAction;
import ch.schiller.recording.acquire.QRSBeeper;
import ch.schiller.recording.rhythmecg.RhythmEcgDataController;
import ch.schiller.recording.rhythmecg.ui.CancelRhythmAction;
import ch.schiller.recording.rhythmecg.ui.RhythmDurationStringConverter;
import ch.schiller.recording.rhythmecg.ui.StopRhythmAction;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.recording.ui.acquire.BloodPressureLabel;
import ch.schiller.recording.ui.acquire.DurationView;
import ch.schiller.recording.ui.acquire.HeartrateLabel;
import ch.schiller.recording.ui.acquire.IRecorderHeader;
import ch.schiller.recording.ui.acquire.RecorderHookupView;
import ch.schiller.recording.ui.acquire.ToggleQRSBeepAction;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The recording of a rhythm ECG: 001's hook-up view with the live ECG of the amplifier, lead configuration and
 * quality hints; a header with heart rate, blood pressure (kept as the recording's NIBP event), the recorded time and
 * the length to record; start, stop (once the minimum length is reached) and cancel, speed, amplitude and QRS beep.
 * Leaving the screen while recording cancels the recording.
 */
final class RhythmAcquireView extends RecorderHookupView {

    private final RhythmEcgDataController controller;

    RhythmAcquireView(Navigator navigator, RhythmEcgWiring wiring) {
        // The header is built here and passed through the private constructor, so it can go to
        // super and still be reached afterwards to bind its beeper.
        this(navigator, wiring.controller, new Header(wiring.controller));
    }

    private RhythmAcquireView(Navigator navigator, RhythmEcgDataController controller, Header header) {
        super(ViewType.Acquisition, navigator, header);
        this.controller = controller;
        setTitle(text("Acquire.Title"));
        // The speed and amplitude lists put the default first, 25 mm/s and 10 mm/mV, which are
        // also the preselected items.
        DisplaySpeedAction speed = new DisplaySpeedAction(
                List.of(EWaveWidgetSpeed._25_mm_per_s, EWaveWidgetSpeed._50_mm_per_s, EWaveWidgetSpeed._12_5_mm_per_s),
                EWaveWidgetSpeed._25_mm_per_s);
        DisplayAmplitudeAction amplitude = new DisplayAmplitudeAction(List.of(EWaveWidgetAmplitude._10_mm_per_mV,
                EWaveWidgetAmplitude._20_mm_per_mV, EWaveWidgetAmplitude._5_mm_per_mV), EWaveWidgetAmplitude._10_mm_per_mV);
        speedProperty().bind(speed.selectedItemProperty());
        amplitudeProperty().bind(amplitude.selectedItemProperty());
        ToggleQRSBeepAction beep = new ToggleQRSBeepAction();
        // The beeper's active state follows the beep toggle.
        header.beeper.activeProperty().bind(beep.activeProperty());
        ActivityAction start = action("StartRhythm", controller::startRecording);
        start.disabledProperty().bind(controller.runningProperty());
        StopRhythmAction stop = new StopRhythmAction(controller);
        // Stop is enabled only while recording and once the controller reports a valid length;
        // cancel only while recording; start only while not recording.
        stop.disabledProperty().bind(controller.runningProperty().not().or(controller.recordingLengthValid().not()));
        CancelRhythmAction cancel = new CancelRhythmAction(controller);
        cancel.disabledProperty().bind(controller.runningProperty().not());
        getActions().setAll(speed, amplitude, beep, cancel, stop, start);
        // The layout is recomputed whenever the streamed lead configuration changes.
        layoutProperty().bind(Bindings.createObjectBinding(
                () -> layout(DataDevices.getInstance().fxLeadConfigurationProperty().get()),
                DataDevices.getInstance().fxLeadConfigurationProperty()));
    }

    /** The live grid for the streamed leads: two columns for 12 or more, one otherwise. */
    private static EViewLayout layout(ELeadConfiguration leads) {
        // A null configuration counts as 0 leads. For 12 leads the layout with 12 signals and 2
        // columns is taken, for 3 leads one with 3 signals and 1 column; if none matches, _1x12 is
        // used.
        int count = leads == null ? 0 : leads.getSignals().size();
        return Arrays.stream(EViewLayout.values()).filter(l -> l.getSignalCount() == count)
                .filter(l -> l.getColumnCount() == (count >= 12 ? 2 : 1)).findFirst().orElse(EViewLayout._1x12);
    }

    @Override
    public void onPause() {
        // Pausing, which happens when the screen is left, cancels a recording that is still
        // running, after the base class's own pause.
        super.onPause();
        if (controller.isRunning()) {
            controller.cancelRecording();
        }
    }

    /** The header: live heart rate, blood pressure, the recorded time, the length to record, and the QRS beep. */
    private static final class Header extends HBox implements IRecorderHeader {
        private final HeartrateLabel heartrate = new HeartrateLabel();
        private final BloodPressureLabel bloodPressure = new BloodPressureLabel();
        private final QRSBeeper beeper = new QRSBeeper();

        Header(RhythmEcgDataController controller) {
            super(16);
            setStyle("-fx-padding: 6; -fx-alignment: center-left");
            DurationView duration = new DurationView();
            // The controller's duration is in ms and is shown as a Duration: 90500 becomes 1 min
            // 30.5 s.
            duration.durationProperty().bind(Bindings.createObjectBinding(
                    () -> Duration.ofMillis(controller.durationProperty().get()), controller.durationProperty()));
            bloodPressure.durationProperty().bind(controller.durationProperty());
            // Each NIBP event the label receives is passed on to the controller, a null one
            // included.
            bloodPressure.nibpEventProperty().addListener((obs, old, event) -> controller.nibpEventProperty().set(event));
            ChoiceBox<Integer> length = new ChoiceBox<>();
            length.setId("RhythmDuration");
            length.getItems().setAll(RhythmEcgWiring.DURATIONS);
            length.setConverter(new RhythmDurationStringConverter());
            // The choice box works in seconds and the controller in ms: 60000 ms shows as 60, and
            // choosing 300 sets 300000.
            length.setValue(controller.maxDurationProperty().get() / 1000);
            length.valueProperty().addListener((obs, old, seconds) -> controller.maxDurationProperty().set(seconds * 1000));
            // The length can't change while recording.
            length.disableProperty().bind(controller.runningProperty());
            getChildren().setAll(heartrate, bloodPressure, duration, beeper, new Label(text("Acquire.Length")), length);
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void onResume() {
            // Registers the three live widgets with DataDevices so they receive the amplifier's
            // data while the screen is shown.
            DataDevices.getInstance().addVisualisationListener(heartrate);
            DataDevices.getInstance().addVisualisationListener(bloodPressure);
            DataDevices.getInstance().addVisualisationListener(beeper);
        }

        @Override
        public void onPause() {
            // Undoes onResume's registrations, closes an open blood-pressure dialog and stops the
            // beeper.
            DataDevices.getInstance().removeVisualisationListener(heartrate);
            DataDevices.getInstance().removeVisualisationListener(bloodPressure);
            DataDevices.getInstance().removeVisualisationListener(beeper);
            bloodPressure.hideDialog();
            beeper.stop();
        }
    }
}
