/*
 * Lists the protocols on the left and shows the selected one in an ExerciseProtocolEditor;
 * selecting a protocol loads it into the editor and sets the editor's ramp flag from it. The
 * custom protocols live in the CustomExerciseProtocolSetting taken from the wiring once at
 * construction and also handed to the editor. copy and delete change that object and rebuild the
 * list through refresh, but only save writes it to the settings. The ramp toggle is written back
 * into the protocol only while the editor reports a custom protocol, so built-in protocols are
 * never changed.
 */
package ch.schiller.workstation.exercise;

import static ch.schiller.workstation.exercise.ExerciseWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocolSetting;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocolStep;
import ch.schiller.recording.exercise.acquire.protocols.setting.ExerciseProtocolEditor;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The exercise protocols: the built-in protocols of bike and treadmill, shown read-only, and the custom ones,
 * edited in {@link ExerciseProtocolEditor}. A custom protocol starts as a copy of the selected one; saving stores
 * the custom protocols in the settings, from where the test offers them.
 */
final class ProtocolEditorView extends ActivityView {

    private final ExerciseWiring wiring;
    /**
     * Membership in this setting is what tells a custom protocol from a built-in one in the list
     * and its cells.
     */
    private final CustomExerciseProtocolSetting custom;
    private final ListView<CustomExerciseProtocol> list = new ListView<>();
    private final ExerciseProtocolEditor editor;

    ProtocolEditorView(Navigator navigator, ExerciseWiring wiring) {
        super(navigator, ViewType.Service, null);
        this.wiring = wiring;
        this.custom = wiring.customProtocols.get();
        setTitle(text("Protocols.Title"));
        // The editor gets the configured maximum exercise time as a Duration.
        editor = new ExerciseProtocolEditor(Duration.ofMinutes(wiring.settings.get().maxExerciseMinutes));
        editor.exerciseProtocolSettingProperty().set(custom);
        editor.speedUnitProperty().set(wiring.settings.get().speedUnit);
        // Only custom protocols take the ramp flag; with a built-in protocol shown the toggle
        // changes the editor alone.
        editor.hasRampProperty().addListener((obs, old, ramp) -> {
            if (editor.customProtocolProperty().get()) {
                editor.getProtocol().setHasRamp(ramp);
            }
        });
        list.setId("ProtocolList");
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(CustomExerciseProtocol item, boolean empty) {
                super.updateItem(item, empty);
                // Cells show a built-in or a custom text with the protocol's name and translated
                // ergometer type; empty cells show nothing.
                setText(empty || item == null ? null : text(isCustom(item) ? "Protocols.Custom" : "Protocols.BuiltIn",
                        item.getKey(), EnumTranslator.translate(item.getType())));
            }
        });
        list.getSelectionModel().selectedItemProperty().addListener((obs, old, protocol) -> {
            // refresh clears the items, which empties the selection for a moment; that null is
            // ignored and the editor keeps its protocol until the new item is selected.
            if (protocol != null) {
                // setProtocol comes before the ramp flag is set, so a write-back by the ramp
                // listener goes to the newly selected protocol and gives it its own value.
                editor.setProtocol(protocol);
                editor.hasRampProperty().set(protocol.hasRamp());
            }
        });
        ActivityAction copy = ExerciseWiring.action("Protocols.Copy", this::copy);
        // copy reads the selected item, so it stays disabled while nothing is selected.
        copy.disabledProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        ActivityAction delete = ExerciseWiring.action("Protocols.Delete", this::delete);
        delete.disabledProperty().bind(editor.customProtocolProperty().not());
        getActions().setAll(copy, delete, ExerciseWiring.action("Protocols.Save", this::save));
        // With null, refresh selects the first item, which assumes at least one built-in protocol
        // exists.
        refresh(null);
    }

    ListView<CustomExerciseProtocol> getList() {
        return list;
    }

    ExerciseProtocolEditor getEditor() {
        return editor;
    }

    private boolean isCustom(CustomExerciseProtocol protocol) {
        return custom.getProtocols().contains(protocol);
    }

    /** Lists the built-in protocols of both ergometers, then the custom ones, and selects the given one. */
    private void refresh(CustomExerciseProtocol selected) {
        list.getItems().clear();
        for (EExerciseType type : new EExerciseType[] {EExerciseType.Bicycle, EExerciseType.Treadmill}) {
            // Built-in protocols are those marked as default; each refresh wraps them in new
            // CustomExerciseProtocol objects, which are not in the custom setting and so show as
            // built-in.
            wiring.protocols(type).stream().filter(p -> p.isDefault())
                    .forEach(p -> list.getItems().add(new CustomExerciseProtocol(p, false)));
        }
        list.getItems().addAll(custom.getProtocols());
        // The given protocol must be one of the items; custom protocols are listed as the same
        // objects, so a newly copied one can be selected directly.
        list.getSelectionModel().select(selected == null ? list.getItems().get(0) : selected);
    }

    /** Asks for the name of a new custom protocol with the steps of the selected one. */
    private void copy() {
        TextInputDialog name = new TextInputDialog(
                text("Protocols.CopyName", list.getSelectionModel().getSelectedItem().getKey()));
        name.setTitle(text("Protocols.Title"));
        name.setHeaderText(text("Protocols.NameQuestion"));
        name.getDialogPane().setId("ProtocolNameDialog");
        // A cancelled dialog or a blank name does nothing; a name is refused if any listed
        // protocol, built-in or custom, has it already.
        name.showAndWait().map(String::trim).filter(key -> !key.isEmpty()).ifPresent(key -> {
            if (list.getItems().stream().anyMatch(p -> p.getKey().equals(key))) {
                Dialogs.showError(text("Protocols.Title"), text("Protocols.NameTaken", key), "ProtocolNameTakenDialog");
            } else {
                copy(key);
            }
        });
    }

    /** A new custom protocol under the name, with the steps of the selected one; it is shown for editing. */
    void copy(String key) {
        // Callable without the dialog, so names passed here are not checked against the existing
        // ones.
        CustomExerciseProtocol source = list.getSelectionModel().getSelectedItem();
        CustomExerciseProtocol protocol = new CustomExerciseProtocol(key, source.getType(), source.hasWarmup(),
                source.hasRamp(), source.isLoadWeight());
        // Each source step goes in as a new CustomExerciseProtocolStep built from it, not as the
        // same object.
        source.getStepList().forEach(step -> protocol.getStepList().add(new CustomExerciseProtocolStep(step)));
        custom.addProtocol(protocol);
        refresh(protocol);
    }

    private void delete() {
        // Removes the protocol the editor shows, which is the selected one, then selects the first
        // item again.
        custom.deleteProtocolByKey(editor.getProtocol().getKey());
        refresh(null);
    }

    /** Stores the custom protocols; the next test offers them. */
    void save() {
        wiring.customProtocols.save();
    }

    @Override
    protected Region onCreate() {
        Label duration = new Label();
        duration.setId("WorkDuration");
        // Recomputed whenever the editor's work-phase duration changes, formatted as exercise
        // time.
        duration.textProperty().bind(Bindings.createStringBinding(() -> text("Protocols.WorkDuration",
                ExerciseDataProvider.formatExerciseTime(editor.workphaseDurationProperty().get())),
                editor.workphaseDurationProperty()));
        VBox center = new VBox(8, editor, duration);
        VBox.setVgrow(editor, Priority.ALWAYS);
        center.setStyle("-fx-padding: 8");
        list.setPrefWidth(280);
        BorderPane pane = new BorderPane(center);
        pane.setLeft(list);
        return pane;
    }
}
