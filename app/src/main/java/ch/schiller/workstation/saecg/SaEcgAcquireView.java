/*
 * Builds the SA-ECG acquisition screen on the recorder hook-up view and connects it to the one
 * SaEcgDataController the wiring holds. The constructor binds start, stop and cancel to the
 * controller's running and recording-length flags. It derives the live grid from the amplifier's
 * current lead configuration and fills the right side with a live average and a measurement node
 * bound to the controller's data model. The nested header shows heart rate, elapsed time and a
 * lead selector, and it pushes every chosen configuration to the amplifier, which in turn re-lays
 * the live grid. Pausing the view cancels a recording that is still running.
 */
package ch.schiller.workstation.saecg;

import static ch.schiller.workstation.saecg.SaEcgWiring.action;
import static ch.schiller.workstation.saecg.SaEcgWiring.text;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgAcquireModel;
import ch.schiller.recording.LeadConfigSelector;
import ch.schiller.recording.saecg.SaEcgDataController;
import ch.schiller.recording.saecg.analyze.SaEcgAveragesPane;
import ch.schiller.recording.saecg.analyze.SaEcgMeasurementNode;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.recording.ui.acquire.DurationView;
import ch.schiller.recording.ui.acquire.HeartrateLabel;
import ch.schiller.recording.ui.acquire.IRecorderHeader;
import ch.schiller.recording.ui.acquire.RecorderHookupView;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The acquisition of an SA-ECG: 001's hook-up view with the live ECG of the amplifier; a header with heart
 * rate, recording time and the X/Y/Z lead configuration; beside the live ECG the growing average and the beat counts
 * and noise. Start, stop (once the recording is long enough) and cancel drive the {@link SaEcgDataController}, which
 * ends the recording by itself when enough beats are averaged.
 */
final class SaEcgAcquireView extends RecorderHookupView {

    /**
     * Kept only so onPause can reach the controller; the actions and panes use the wiring's
     * instance, which is the same object.
     */
    private final SaEcgDataController controller;

    SaEcgAcquireView(Navigator navigator, SaEcgWiring wiring) {
        // The header is created inside the super call, before this.controller is assigned, so it
        // takes the controller straight from the wiring.
        super(ViewType.Acquisition, navigator, new Header(wiring.controller));
        this.controller = wiring.controller;
        setTitle(text("Acquire.Title"));
        ActivityAction start = action("Start", controller::startRecording);
        // Start is disabled while running, so a second start cannot begin during a recording; stop
        // needs a running recording whose length is valid; cancel needs only a running one.
        start.disabledProperty().bind(controller.runningProperty());
        ActivityAction stop = action("Stop", controller::manualStop);
        stop.disabledProperty().bind(controller.runningProperty().not().or(controller.recordingLengthValid().not()));
        ActivityAction cancel = action("Cancel", controller::cancelRecording);
        cancel.disabledProperty().bind(controller.runningProperty().not());
        getActions().setAll(cancel, stop, start);
        // Recomputed whenever the amplifier's lead configuration property changes, which the
        // header's selector writes; e.g. a configuration with three signals picks the one-column
        // layout with a signal count of 3.
        layoutProperty().bind(Bindings.createObjectBinding(() -> layout(DataDevices.getInstance()
                .fxLeadConfigurationProperty().get().getSignals()), DataDevices.getInstance().fxLeadConfigurationProperty()));
        speedProperty().set(EWaveWidgetSpeed._25_mm_per_s);
        amplitudeProperty().set(EWaveWidgetAmplitude._10_mm_per_mV);

        SaEcgAcquireModel result = controller.getDataModel();
        // The live average offers only 10 mm/mV and 50 mm/s and passes false for the last flag,
        // whereas the analysis view's averages pass true.
        SaEcgAveragesPane average = new SaEcgAveragesPane(List.of(EWaveWidgetAmplitude._10_mm_per_mV),
                List.of(EWaveWidgetSpeed._50_mm_per_s), false);
        average.setId("LiveAverage");
        average.setPrefSize(260, 360);
        average.amplitudeProperty().set(EWaveWidgetAmplitude._10_mm_per_mV);
        average.speedProperty().set(EWaveWidgetSpeed._50_mm_per_s);
        // Follows the model's average, so the pane redraws as the average grows during the
        // recording.
        average.sampleDataProperty().bind(result.averageProperty());
        // The listener follows later configuration changes; the next line applies the current one,
        // since a listener is not called for the value already set.
        controller.leadConfigProperty().addListener((obs, old, leads) -> average.setSignalList(leads.getCorrespondingXyzSignals()));
        average.setSignalList(controller.leadConfigProperty().get().getCorrespondingXyzSignals());
        register(average);
        SaEcgMeasurementNode counts = new SaEcgMeasurementNode();
        counts.measurementsProperty().bind(result.measurementsProperty());
        counts.masterleadProperty().bind(result.masterleadProperty());
        counts.polarityProperty().bind(result.polarityProperty());
        // The measurement node's header and content are added as separate children, with the live
        // average below them, 8 px apart.
        VBox side = new VBox(8, counts.getHeader(), counts.getContent(), average);
        side.setStyle("-fx-padding: 6");
        rightNodeProperty().set(side);
    }

    /** The live grid for the streamed leads in one column. */
    static EViewLayout layout(List<ISignal> leads) {
        // Returns the first constant in declaration order with as many signals as given and a
        // single column; if none matches (e.g. an empty list), it falls back to _1x9.
        for (EViewLayout layout : EViewLayout.values()) {
            if (layout.getSignalCount() == leads.size() && layout.getColumnCount() == 1) {
                return layout;
            }
        }
        return EViewLayout._1x9;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-recording discards the recording instead of letting it run on; an
        // idle controller is left alone.
        if (controller.runningProperty().get()) {
            controller.cancelRecording();
        }
    }

    /** The header: live heart rate, recording time and the SA-ECG lead configuration. */
    private static final class Header extends HBox implements IRecorderHeader {
        /**
         * A field so that onResume and onPause add and remove the same listener instance.
         */
        private final HeartrateLabel heartrate = new HeartrateLabel();

        Header(SaEcgDataController controller) {
            super(16);
            setStyle("-fx-padding: 6; -fx-alignment: center-left");
            DurationView duration = new DurationView();
            // The controller's duration is converted from milliseconds, e.g. 90000 becomes 1 min
            // 30 s, and recomputed on each change.
            duration.durationProperty().bind(Bindings.createObjectBinding(
                    () -> Duration.ofMillis(controller.durationProperty().get()), controller.durationProperty()));
            LeadConfigSelector leads = new LeadConfigSelector();
            leads.getItems().setAll(SaEcgDataController.SAECG_LEAD_CONFIGURATIONS);
            leads.acquisitionInProgressProperty().bind(controller.runningProperty());
            // bindBidirectional first copies the controller's configuration into the selector;
            // after that, a change on either side updates the other.
            leads.valueProperty().bindBidirectional(controller.leadConfigProperty());
            // If the controller's configuration is not an SA-ECG one, the amplifier's current one
            // is used when it is in the list, otherwise the first list entry; through the binding
            // this also sets the controller. The list must not be empty.
            if (!leads.getItems().contains(leads.getValue())) {
                leads.setValue(SaEcgDataController.SAECG_LEAD_CONFIGURATIONS.contains(DataDevices.getInstance()
                        .fxLeadConfigurationProperty().get()) ? DataDevices.getInstance().fxLeadConfigurationProperty().get()
                        : leads.getItems().get(0));
            }
            // the amplifier sends the leads of the chosen configuration, as in the resting ECG acquisition
            DataDevices.getInstance().fxLeadConfigurationProperty().set(leads.getValue());
            // Later choices go to the amplifier, which then sends those leads and triggers the
            // view's layout binding.
            leads.valueProperty().addListener((obs, old, chosen) -> DataDevices.getInstance().fxLeadConfigurationProperty()
                    .set(chosen));
            getChildren().setAll(heartrate, duration, new Label(text("Acquire.Leads")), leads);
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void onResume() {
            // The heart-rate label gets device updates only between onResume and onPause.
            DataDevices.getInstance().addVisualisationListener(heartrate);
        }

        @Override
        public void onPause() {
            DataDevices.getInstance().removeVisualisationListener(heartrate);
        }
    }
}
