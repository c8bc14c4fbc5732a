/*
 * Builds the review screen on the RhythmEcgModel shared through RhythmEcgWiring. The constructor
 * sets up the actions, and onCreate assembles the rhythm pane, event list and interpretation
 * editor, all bound to that model. Editing goes through the wiring: addEvent and createRestingEcg
 * ask for values in a small dialog and hand them to its addEvent and createRestingEcg, while save
 * and PDF call the wiring directly. Times are asked in whole seconds and passed on in ms.
 */
package ch.schiller.workstation.rhythmecg;

import static ch.schiller.workstation.rhythmecg.RhythmEcgWiring.action;
import static ch.schiller.workstation.rhythmecg.RhythmEcgWiring.text;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.recording.DisplayFilterAction;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.recording.rhythmecg.IRhythmEcgModel;
import ch.schiller.recording.rhythmecg.RhythmEcgModel;
import ch.schiller.recording.rhythmecg.SupportedRhythmEvents;
import ch.schiller.recording.rhythmecg.interpretation.RhythmEcgPlaceholderProvider;
import ch.schiller.recording.rhythmecg.interpretation.RhythmEcgPlaceholderSupport;
import ch.schiller.recording.rhythmecg.ui.RhythmEcgPane;
import ch.schiller.recording.ui.EventListPane;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recg.InterpretationPane;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The review of a stored rhythm ECG: the rhythm pane with the chosen lead and the display filter, the event
 * list with its filter, edit and delete (double-click shows the event in the rhythm), the interpretation editor with
 * the rhythm placeholders; actions to add a manual event, save the edits, take a resting ECG from the rhythm and print
 * a PDF.
 */
final class RhythmReviewView extends ActivityView {

    private final RhythmEcgWiring wiring;
    private final RhythmEcgModel model;

    RhythmReviewView(Navigator navigator, RhythmEcgWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.wiring = wiring;
        this.model = wiring.model;
        setTitle(text("Review.Title"));
        DisplayFilterAction filter = new DisplayFilterAction(Arrays.asList(EApplicableFilter.values()));
        // Bidirectional, so the filter chosen here and the model's display filter stay the same.
        filter.displayFilterProperty().bindBidirectional(model.displayFilterProperty());
        ActivityAction addEvent = action("AddEvent", this::addEvent);
        // Adding events needs an editable model; saving also needs edits, as shown by the dirty
        // binding.
        addEvent.disabledProperty().bind(model.editableBinding().not());
        ActivityAction save = action("Save", wiring::save);
        save.disabledProperty().bind(model.dirtyBinding().not().or(model.editableBinding().not()));
        getActions().setAll(filter, addEvent, save, action("RestingEcg", this::createRestingEcg),
                action("Pdf", wiring::exportPdf));
    }

    @Override
    protected Region onCreate() {
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        RhythmEcgPane rhythm = new RhythmEcgPane(model, ViewType.Review);
        rhythm.setId("RhythmPane");
        bindWhenDisplayed(rhythm.sampleDataProperty(), model.filteredRhythmSampleDataProperty());
        bindWhenDisplayed(rhythm.displayedLeadProperty(), model.rhythmLeadProperty());
        // Amplitude and speed are bound both ways, so changes made in the pane are kept in the
        // model.
        rhythm.mmPerMillivoltProperty().bindBidirectional(model.continuousAmplitudeProperty());
        rhythm.mmPerSecondProperty().bindBidirectional(model.continuousSpeedProperty());

        // The event table's layout is persisted as the setting named rhythmEventTable.
        EventListPane events = new EventListPane(model, new XMLSettingsProperty<>("rhythmEventTable", TableConfig.class,
                TableConfig::new), SupportedRhythmEvents.SUPPORTED_EVENTS);
        register(events);
        bindWhenDisplayed(events.recordingStartTimeProperty(), model.recordingStartTimeProperty());
        bindWhenDisplayed(events.editableProperty(), model.editableBinding());
        // A double-click scrolls the rhythm to the event's time.
        events.setOnDoubleClick(event -> rhythm.ensureVisibility(event.getTimestamp()));
        events.setPrefHeight(260);

        // Uses the rhythm text block provider, whose loadAcronyms adds nothing, and the
        // placeholders of RhythmEcgPlaceholderProvider.
        InterpretationPane<IRhythmEcgModel> editor = new InterpretationPane<>(model, new TextBlockProvider(
                ETextblockDocumentMimeType.RHYTHM) {
            @Override
            protected void loadAcronyms(Set<ITextBlock> blocks) {
                // rhythm ECGs have no statement catalogue: their editor offers the placeholders
            }
        }, new RhythmEcgPlaceholderProvider().getPlaceholders(), new RhythmEcgPlaceholderSupport(false, null, null, null,
                null));
        register(editor);
        VBox side = new VBox(12, events, editor);
        // The event list takes the side column's spare height; 260 is its preferred height.
        VBox.setVgrow(events, Priority.ALWAYS);
        side.setStyle("-fx-padding: 8");
        SplitPane center = new SplitPane(rhythm, side);
        // The rhythm gets 60% of the width and the side column the rest.
        center.setDividerPositions(0.6);
        BorderPane content = new BorderPane(center, patient, null, null, null);
        content.setStyle("-fx-padding: 8");
        return content;
    }

    /** Asks for the time and text of a manual event and adds it. */
    private void addEvent() {
        // The spinner runs from 0 to the end second, and the chosen second becomes ms: 42 gives
        // 42000.
        Spinner<Integer> time = seconds(0);
        TextField eventText = new TextField();
        eventText.setId("EventText");
        // Only OK adds the event, with the field's text as it stands, even when empty.
        ask("AddEvent", time, eventText).ifPresent(ok -> wiring.addEvent(time.getValue() * 1000, eventText.getText()));
    }

    /** Asks from which second the 10 s of the resting ECG start, takes it from the rhythm and stores it. */
    private void createRestingEcg() {
        Event selected = model.selectedEventProperty().get();
        // The start can be no later than 10 s before the end: with a 60 s recording the range is 0
        // to 50.
        Spinner<Integer> from = seconds(RhythmEcgWiring.RESTING_ECG_MS / 1000);
        // Presets the selected event's second, for example 12 for an event at 12345 ms; a value
        // beyond the range is clamped by the spinner's integer factory.
        from.getValueFactory().setValue(selected == null ? 0 : selected.getTimestamp() / 1000);
        // The stored message gets the start and end second, for example 20 and 30.
        ask("RestingEcg", from).ifPresent(ok -> wiring.createRestingEcg(from.getValue() * 1000,
                ecg -> RhythmEcgWiring.inform("RestingEcg.Stored", from.getValue(), from.getValue() + 10)));
    }

    /** A spinner over the seconds of the rhythm, leaving the given seconds at its end. */
    private Spinner<Integer> seconds(int spare) {
        Event end = model.latestEventListProperty().get().getSingleEvent(EEventType.END_RECORD);
        // The upper bound is the END_RECORD event's second (0 without one) minus the spare, never
        // below 0: 65432 ms with 10 spare gives 0 to 55.
        Spinner<Integer> spinner = new Spinner<>(0, Math.max(0, (end == null ? 0 : end.getTimestamp() / 1000) - spare), 0);
        spinner.setId("Seconds");
        spinner.setEditable(true);
        return spinner;
    }

    private static Optional<ButtonType> ask(String key, Spinner<Integer> seconds, TextField... texts) {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        // Row 0 holds the seconds; every text field is added to row 1.
        grid.addRow(0, new Label(text(key + ".Seconds")), seconds);
        for (TextField field : texts) {
            grid.addRow(1, new Label(text(key + ".Text")), field);
        }
        FTDialog dialog = new FTDialog(text(key), null, key + "Dialog");
        dialog.addButton(ButtonType.OK, "OkButton");
        dialog.addButton(ButtonType.CANCEL, "CancelButton");
        dialog.getDialogPane().setContent(grid);
        // Empty when the dialog is cancelled or closed another way; only OK passes the filter.
        return dialog.showDialogAndWait().filter(ButtonType.OK::equals);
    }
}
