/*
 * Builds the resting-ECG acquisition screen on RecorderHookupView from the recorder, buffer and
 * model that RecgWiring shares. Display actions and the lead configuration in DataDevices drive
 * the live layout. The recorder's progress, running state and message feed the bottom bar and the
 * header. onResume empties the buffer, then subscribes it to the amplifier's storage data before
 * the superclass resumes. onPause cancels any recording and unsubscribes, and the header manages
 * its own visualisation listeners in the same way.
 */
package ch.schiller.workstation.recg;

import static ch.schiller.workstation.recg.RecgWiring.text;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.recording.DisplayAmplitudeAction;
import ch.schiller.recording.DisplaySpeedAction;
import ch.schiller.recording.LeadConfigSelector;
import ch.schiller.recording.acquire.QRSBeeper;
import ch.schiller.recording.recg.acquire.AcquireRecgAction;
import ch.schiller.recording.recg.acquire.CancelRecgAction;
import ch.schiller.recording.recg.acquire.RecgAcquiringBuffer;
import ch.schiller.recording.recg.ui.RestingEcgModel;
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
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * The acquisition of a resting ECG: 001's hook-up view with the live ECG of the amplifier, lead
 * configuration and electrodes, quality hints; a header with heart rate, blood pressure, recording time, QRS beep,
 * interpretation algorithm and lead configuration; record and cancel, speed, amplitude and QRS beep actions. While
 * shown, the acquiring buffer listens to the amplifier's data through {@link DataDevices}.
 */
final class RecgAcquireView extends RecorderHookupView {

    private final RecgWiring wiring;
    private final RecgAcquiringBuffer buffer;

    RecgAcquireView(Navigator navigator, RecgWiring wiring) {
        // The header is built before the superclass constructor runs and passed on, so the same
        // instance also reaches the private constructor for the beep binding.
        this(navigator, wiring, new Header(wiring));
    }

    private RecgAcquireView(Navigator navigator, RecgWiring wiring, Header header) {
        super(ViewType.Acquisition, navigator, header);
        this.wiring = wiring;
        // The buffer belongs to the wiring, so the recorder and this view share it.
        this.buffer = wiring.buffer;
        setTitle(text("Acquire.Title"));
        // The first list entry and the default are both 25 mm/s; amplitude likewise defaults to 10
        // mm/mV.
        DisplaySpeedAction speed = new DisplaySpeedAction(
                List.of(EWaveWidgetSpeed._25_mm_per_s, EWaveWidgetSpeed._50_mm_per_s, EWaveWidgetSpeed._12_5_mm_per_s),
                EWaveWidgetSpeed._25_mm_per_s);
        DisplayAmplitudeAction amplitude = new DisplayAmplitudeAction(List.of(EWaveWidgetAmplitude._10_mm_per_mV,
                EWaveWidgetAmplitude._20_mm_per_mV, EWaveWidgetAmplitude._5_mm_per_mV), EWaveWidgetAmplitude._10_mm_per_mV);
        speedProperty().bind(speed.selectedItemProperty());
        amplitudeProperty().bind(amplitude.selectedItemProperty());
        ToggleQRSBeepAction beep = new ToggleQRSBeepAction();
        // The header's beeper follows the toggle action.
        header.beeper.activeProperty().bind(beep.activeProperty());
        getActions().setAll(speed, amplitude, beep, new CancelRecgAction(wiring.recorder),
                new AcquireRecgAction(wiring.recorder));
        // The layout is recomputed whenever the lead configuration in DataDevices changes,
        // including changes made through the header's selector.
        layoutProperty().bind(Bindings.createObjectBinding(
                () -> layout(DataDevices.getInstance().fxLeadConfigurationProperty().get()),
                DataDevices.getInstance().fxLeadConfigurationProperty()));
        ProgressBar progress = new ProgressBar();
        progress.progressProperty().bind(wiring.recorder.progressProperty());
        // The progress bar shows only while the recorder runs.
        progress.visibleProperty().bind(wiring.recorder.runningProperty());
        Label message = new Label();
        message.textProperty().bind(wiring.recorder.messageProperty());
        HBox bottom = new HBox(12, progress, message);
        bottom.setStyle("-fx-padding: 6");
        bottomNodeProperty().set(bottom);
    }

    /** The live grid for the streamed leads: two columns for 12 or more, one otherwise. */
    static EViewLayout layout(ELeadConfiguration leads) {
        // A null configuration counts as 0 signals. A configuration with 12 or more signals needs
        // a two-column layout of that count, otherwise a one-column one. When no layout matches,
        // the result is _1x12.
        int count = leads == null ? 0 : leads.getSignals().size();
        return Arrays.stream(EViewLayout.values()).filter(l -> l.getSignalCount() == count)
                .filter(l -> l.getColumnCount() == (count >= 12 ? 2 : 1)).findFirst().orElse(EViewLayout._1x12);
    }

    @Override
    public void onResume() {
        // Emptied before subscribing, so no samples from an earlier visit stay in the buffer.
        buffer.resetBuffer();
        DataDevices.getInstance().addStorageListener(buffer);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels any running recording, then the buffer stops receiving data.
        wiring.recorder.cancel();
        DataDevices.getInstance().removeStorageListener(buffer);
    }

    /** The header: live heart rate, blood pressure, recording time and QRS beep, algorithm and lead configuration. */
    private static final class Header extends HBox implements IRecorderHeader {
        private final HeartrateLabel heartrate = new HeartrateLabel();
        private final BloodPressureLabel bloodPressure = new BloodPressureLabel();
        private final QRSBeeper beeper = new QRSBeeper();

        Header(RecgWiring wiring) {
            super(16);
            setStyle("-fx-padding: 6; -fx-alignment: center-left");
            RestingEcgModel model = wiring.model;
            DurationView duration = new DurationView();
            // Elapsed time is the progress, with negatives counted as 0, times
            // RECG_RECORDING_LENGTH, rounded to milliseconds. For example, 0.5 of 10000 gives 5000
            // ms.
            duration.durationProperty().bind(Bindings.createObjectBinding(() -> Duration.ofMillis(
                    Math.round(Math.max(0, wiring.recorder.getProgress()) * RecgAcquiringBuffer.RECG_RECORDING_LENGTH)),
                    wiring.recorder.progressProperty()));
            // Blood pressure receives the same elapsed time, in milliseconds as an int.
            bloodPressure.durationProperty().bind(Bindings.createIntegerBinding(
                    () -> (int) duration.durationProperty().get().toMillis(), duration.durationProperty()));
            // Each NIBP event is copied into the model's systolic and diastolic values, and a null
            // event clears both.
            bloodPressure.nibpEventProperty().addListener((obs, old, event) -> {
                model.systolicBpProperty().set(event == null ? null : event.getSystolic());
                model.diastolicBpProperty().set(event == null ? null : event.getDiastolic());
            });
            ChoiceBox<EInterpretationAlgorithm> algorithm = new ChoiceBox<>(
                    FXCollections.observableArrayList(EInterpretationAlgorithm.values()));
            algorithm.setId("InterpretationAlgorithm");
            algorithm.setConverter(algorithms());
            algorithm.valueProperty().bindBidirectional(model.interpretationAlgorithmProperty());
            // The algorithm cannot change while recording runs.
            algorithm.disableProperty().bind(wiring.recorder.runningProperty());
            LeadConfigSelector leads = new LeadConfigSelector();
            leads.getItems().setAll(Arrays.stream(ELeadConfiguration.values())
                    .filter(l -> l != ELeadConfiguration.UNDEFINED && l != ELeadConfiguration.Defi).toList());
            // The selector is bound both ways to DataDevices, so a choice here changes the live
            // layout as well.
            leads.valueProperty().bindBidirectional(DataDevices.getInstance().fxLeadConfigurationProperty());
            leads.acquisitionInProgressProperty().bind(wiring.recorder.runningProperty());
            leads.interpretationAlgorithmProperty().bind(model.interpretationAlgorithmProperty());
            getChildren().setAll(heartrate, bloodPressure, duration, beeper, new Label(text("Acquire.Algorithm")),
                    algorithm, new Label(text("Acquire.Leads")), leads);
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void onResume() {
            // The labels and beeper receive visualisation data only while the header is resumed.
            DataDevices.getInstance().addVisualisationListener(heartrate);
            DataDevices.getInstance().addVisualisationListener(bloodPressure);
            DataDevices.getInstance().addVisualisationListener(beeper);
        }

        @Override
        public void onPause() {
            DataDevices.getInstance().removeVisualisationListener(heartrate);
            DataDevices.getInstance().removeVisualisationListener(bloodPressure);
            DataDevices.getInstance().removeVisualisationListener(beeper);
            // Pausing also closes the blood-pressure dialog and stops the beeper, so neither
            // outlives the screen.
            bloodPressure.hideDialog();
            beeper.stop();
        }
    }

    /** Shows the interpretation algorithms by name. */
    static StringConverter<EInterpretationAlgorithm> algorithms() {
        return new StringConverter<>() {
            @Override
            public String toString(EInterpretationAlgorithm value) {
                // Names are translated under the key "Algorithm." followed by the constant's name.
                return value == null ? null : text("Algorithm." + value.name());
            }

            @Override
            public EInterpretationAlgorithm fromString(String string) {
                // The choice box is not editable, so text is never parsed back into an algorithm.
                throw new UnsupportedOperationException();
            }
        };
    }
}
