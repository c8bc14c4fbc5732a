/*
 * Builds the review screen for an SA-ECG held in the wiring's shared SaEcgModel. The constructor
 * only wires the actions: save calls the wiring's save and PDF calls its exportPdf. onCreate
 * assembles the content. On the left, a grid holds two averages panes and a magnitude pane. On the
 * right, a scrolling column holds the measurements and the interpretation editor, with the patient
 * header on top. Amplitude and speed of each wave pane are bound both ways to model properties,
 * while sample data and measurements are bound through bindWhenDisplayed.
 */
package ch.schiller.workstation.saecg;

import static ch.schiller.workstation.saecg.SaEcgWiring.action;
import static ch.schiller.workstation.saecg.SaEcgWiring.text;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.recording.saecg.ISaEcgModel;
import ch.schiller.recording.saecg.SaEcgModel;
import ch.schiller.recording.saecg.analyze.SaEcgAveragesPane;
import ch.schiller.recording.saecg.analyze.SaEcgMagnitudePane;
import ch.schiller.recording.saecg.analyze.SaEcgMeasurementNode;
import ch.schiller.recording.saecg.interpretation.SaEcgPlaceholderProvider;
import ch.schiller.recording.saecg.interpretation.SaEcgPlaceholderSupport;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recg.InterpretationPane;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The analysis of a new or stored SA-ECG: the averaged X, Y and Z beats, the filtered ones, the vector
 * magnitude with the RMS40 area and the LAS line, the measurements, and the interpretation editor with the SA-ECG
 * acronyms and placeholders; actions to save the edits and to print a PDF.
 */
final class SaEcgAnalysisView extends ActivityView {

    /**
     * The same instance the acquisition fills and review resets and refills before this view is
     * created.
     */
    private final SaEcgModel model;

    SaEcgAnalysisView(Navigator navigator, SaEcgWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.model = wiring.model;
        setTitle(text("Analysis.Title"));
        ActivityAction save = action("Save", wiring::save);
        // Save is enabled only when the model has unsaved changes and is editable; the PDF action
        // has no such condition.
        save.disabledProperty().bind(model.dirtyBinding().not().or(model.editableBinding().not()));
        getActions().setAll(save, action("Pdf", wiring::exportPdf));
    }

    @Override
    protected Region onCreate() {
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        // Unfiltered averages offer 10, 20 and 5 mm/mV.
        SaEcgAveragesPane averages = averages("Averages", model.averageDataProperty(), model.averageAmplitudeProperty(),
                model.averageSpeedProperty(), List.of(EWaveWidgetAmplitude._10_mm_per_mV, EWaveWidgetAmplitude._20_mm_per_mV,
                        EWaveWidgetAmplitude._5_mm_per_mV));
        // The signal list is read once from the lead configuration at creation; unlike the live
        // average, no listener follows later changes.
        averages.setSignalList(model.leadConfigProperty().get().getCorrespondingXyzSignals());
        // The filtered beats offer much higher gains: 100, 160 and 40 mm/mV.
        SaEcgAveragesPane filtered = averages("Filtered", model.filteredDataProperty(), model.filteredAmplitudeProperty(),
                model.filteredSpeedProperty(), List.of(EWaveWidgetAmplitude._100_mm_per_mV, EWaveWidgetAmplitude._160_mm_per_mV,
                        EWaveWidgetAmplitude._40_mm_per_mV));
        // Always the three filtered X, Y and Z signals, whatever the lead configuration.
        filtered.setSignalList(List.of(EECGSignal.SAECG_X_FILTERED, EECGSignal.SAECG_Y_FILTERED, EECGSignal.SAECG_Z_FILTERED));
        // The magnitude pane offers 1000 and 320 mm/mV and 200 and 100 mm/s, and draws from the
        // filtered data together with the measurements.
        SaEcgMagnitudePane magnitude = new SaEcgMagnitudePane(List.of(EWaveWidgetAmplitude._1000_mm_per_mV,
                EWaveWidgetAmplitude._320_mm_per_mV), List.of(EWaveWidgetSpeed._200_mm_per_s, EWaveWidgetSpeed._100_mm_per_s));
        magnitude.setId("Magnitude");
        magnitude.amplitudeProperty().bindBidirectional(model.magnitudeAmplitudeProperty());
        magnitude.speedProperty().bindBidirectional(model.magnitudeSpeedProperty());
        magnitude.addMeasurementTool();
        bindWhenDisplayed(magnitude.sampleDataProperty(), model.filteredDataProperty());
        bindWhenDisplayed(magnitude.measurementsProperty(), model.measurementsProperty());
        // Row 0 holds the averages and the filtered beats side by side; the magnitude spans both
        // columns in row 1.
        GridPane waves = new GridPane();
        waves.addRow(0, averages, filtered);
        waves.add(magnitude, 0, 1, 2, 1);
        // All three panes grow in both directions but never shrink below 200 by 200 px.
        for (Region wave : List.of(averages, filtered, magnitude)) {
            GridPane.setHgrow(wave, Priority.ALWAYS);
            GridPane.setVgrow(wave, Priority.ALWAYS);
            wave.setMinSize(200, 200);
        }

        SaEcgMeasurementNode measurements = new SaEcgMeasurementNode();
        bindWhenDisplayed(measurements.measurementsProperty(), model.measurementsProperty());
        bindWhenDisplayed(measurements.masterleadProperty(), model.masterleadProperty());
        bindWhenDisplayed(measurements.polarityProperty(), model.polarityProperty());
        // The editor edits the model's interpretation with the SA-ECG text blocks and the
        // placeholders that SaEcgPlaceholderProvider supplies.
        InterpretationPane<ISaEcgModel> editor = new InterpretationPane<>(model,
                new TextBlockProvider(ETextblockDocumentMimeType.SAECG), new SaEcgPlaceholderProvider().getPlaceholders(),
                new SaEcgPlaceholderSupport(false, null, null, null, null));
        register(editor);
        VBox side = new VBox(12, measurements.getHeader(), measurements.getContent(), editor);
        side.setStyle("-fx-padding: 8");
        // The waves take 62 % of the width; the side column scrolls when the measurements and
        // editor exceed the height.
        SplitPane center = new SplitPane(waves, new ScrollPane(side));
        center.setDividerPositions(0.62);
        // BorderPane's arguments are center, top, right, bottom and left, so the patient info sits
        // on top.
        BorderPane content = new BorderPane(center, patient, null, null, null);
        content.setStyle("-fx-padding: 8");
        return content;
    }

    /**
     * Shared by both averages panes. It offers 100, 50 and 200 mm/s with the given amplitudes and
     * binds amplitude and speed both ways to the model. It also adds the measurement tool, binds
     * the data when displayed and registers the pane.
     */
    private SaEcgAveragesPane averages(String id, ObjectProperty<IImmutableSampleList2D> data,
            ObjectProperty<EWaveWidgetAmplitude> amplitude, ObjectProperty<EWaveWidgetSpeed> speed,
            List<EWaveWidgetAmplitude> amplitudes) {
        SaEcgAveragesPane pane = new SaEcgAveragesPane(amplitudes, List.of(EWaveWidgetSpeed._100_mm_per_s,
                EWaveWidgetSpeed._50_mm_per_s, EWaveWidgetSpeed._200_mm_per_s), true);
        pane.setId(id);
        pane.amplitudeProperty().bindBidirectional(amplitude);
        pane.speedProperty().bindBidirectional(speed);
        pane.addMeasurementTool();
        bindWhenDisplayed(pane.sampleDataProperty(), data);
        register(pane);
        return pane;
    }
}
