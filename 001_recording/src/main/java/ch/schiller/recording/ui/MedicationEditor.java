/*
 * A JavaFX control for choosing medications. It shows a menu button whose text sums up the chosen
 * medications and a plus button that opens a dialog where names are typed or picked from a sorted
 * suggestion list. The medications list is the single source of truth. Both the dialog's add
 * button and each menu item's trash button only edit that list. Its change listener keeps a
 * medication-to-item map in step and rebuilds the menu sorted by medicine name. Callers supply
 * suggestions by filling selectableMedications and read or seed the result through getMedications.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.FTDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class MedicationEditor extends HBox {


    /**
     * Natural, case-sensitive String order, so "Zinc" sorts before "aspirin" because uppercase
     * letters compare lower.
     */
    private static final Comparator<String> COMPARATOR = String::compareTo;
    private final ObservableList<Medication> medications = FXCollections.observableArrayList();
    private final ObservableList<String> selectableMedications = FXCollections.observableArrayList();
    /**
     * A live sorted view over selectableMedications, so suggestions the caller adds later appear
     * in order in the combo box without extra work.
     */
    private final SortedList<String> sortedSelectableMedications = new SortedList<>(selectableMedications,
            COMPARATOR);
    /**
     * Filled and emptied only by the list listener, and the menu is rebuilt from its values, so an
     * item here is exactly a row in the menu.
     */
    private final Map<Medication, MedicationMenuItem> medicationMenuItems = new HashMap<>();

    private final Button addMedicationButton;
    private final MenuButton selectedMedicationMenu;

    public MedicationEditor() {
        super();
        getStyleClass().add("medication-editor");
        setFillHeight(true);

        selectedMedicationMenu = new MenuButton();
        // The binding depends on the medications list itself, so the button text is recomputed on
        // every add or remove.
        selectedMedicationMenu.textProperty().bind(Bindings.createStringBinding(this::getMedicationText, medications));
        selectedMedicationMenu.getStyleClass().add("medication-menu");
        selectedMedicationMenu.setId("selectedMedicationMenu");
        HBox.setHgrow(selectedMedicationMenu, Priority.ALWAYS);

        addMedicationButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.PLUS));
        addMedicationButton.setId("addMedicationButton");
        HBox.setHgrow(addMedicationButton, Priority.NEVER);

        getChildren().addAll(selectedMedicationMenu, addMedicationButton);

        // Each sub-change first drops the items of removed medications and then creates items for
        // added ones. Only after all sub-changes are handled is the whole menu cleared and
        // refilled, so the menu order never depends on insertion order.
        medications.addListener((ListChangeListener<Medication>) change -> {
            while (change.next()) {
                for (Medication med : change.getRemoved()) {
                    medicationMenuItems.remove(med);
                }
                for (Medication med : change.getAddedSubList()) {
                    MedicationMenuItem mmi = new MedicationMenuItem(medications, med);
                    medicationMenuItems.put(med, mmi);
                }
            }

            selectedMedicationMenu.getItems().clear();
            List<MedicationMenuItem> newItems = new ArrayList<>(medicationMenuItems.values());

            // Items are ordered by medicine name using String natural order, so adding "Heparin"
            // to ["Aspirin", "Insulin"] places it in the middle.
            newItems.sort((item1, item2) -> item1.getMedication().getMedicine().compareTo(item2.getMedication().getMedicine()));

            selectedMedicationMenu.getItems().addAll(newItems);
        });

        addMedicationButton.setOnAction(e -> showAddMedicationDialog());
    }

    public ObservableList<Medication> getMedications() {
        return medications;
    }

    public ObservableList<String> selectableMedicationsProperty() {
        return selectableMedications;
    }

    /**
     * Examples: an empty list gives the none-selected text, ["Aspirin"] gives "Aspirin", and three
     * medications give the selected text with the count 3 passed to the translation.
     */
    private String getMedicationText() {
        switch (medications.size()) {
            case 0:
                return I18N.translate(MedicationEditor.class, "MedicationEditor.NoneSelected.Text");
            case 1:
                return medications.get(0).getMedicine();
            default:
                return I18N.translate(MedicationEditor.class,
                        "MedicationEditor.Selected.Text",
                        medications.size());
        }
    }

    private void showAddMedicationDialog() {
        // combo box to enter the medication
        ComboBox<String> medicationComboBox = new ComboBox<>();
        medicationComboBox.setItems(sortedSelectableMedications);
        medicationComboBox.setEditable(true);
        medicationComboBox.setMaxWidth(Double.MAX_VALUE);
        medicationComboBox.setId("MedicationComboBox");
        // buttons on the dialog
        ButtonType addButtonType = new ButtonType(
                I18N.translate(MedicationEditor.class,
                        "MedicationEditor.AddMedicationDialog.AddMedication"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType closeButtonType = new ButtonType(
                I18N.translate(MedicationEditor.class,
                        "MedicationEditor.AddMedicationDialog.Close"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        // create the dialog
        FTDialog medDialog = new FTDialog(I18N.translate(MedicationEditor.class,
                "MedicationEditor.AddMedicationDialog.Title"),
                SchillerIconViewFactory.createGlyph(ESchillerIcon.MEDICINE),
                "AddMedicationDialog");
        // set the content of the dialog
        VBox content = new VBox(
                new Label(I18N.translate(MedicationEditor.class,
                        "MedicationEditor.AddMedicationDialog.Message")),
                medicationComboBox);
        content.setFillWidth(true);
        medDialog.getDialogPane().setContent(content);
        medDialog.addButton(addButtonType, "MedicationDialog.AddButton");
        medDialog.addButton(closeButtonType, "MedicationDialog.CloseButton");
        // the close button will cancel and end the dialog
        // the add button must not close the dialog and must empty the text field
        Button addButton = (Button) medDialog.getDialogPane().lookupButton(addButtonType);
        // The add button stays disabled while the editor text is blank or only whitespace. The
        // binding watches the text property of the editor present when the dialog is built.
        addButton.disableProperty().bind(
                Bindings.createBooleanBinding(
                        () -> Strings.isBlank(medicationComboBox.editorProperty().get().textProperty().get()),
                        medicationComboBox.editorProperty().get().textProperty()));
        // An event filter runs before the dialog's own button handling, so consuming the event
        // here keeps the dialog open and lets several medications be added in one session. Setting
        // the text to null makes the disable binding grey out the button again until new text is
        // typed.
        addButton.addEventFilter(ActionEvent.ACTION, e -> {
            // add the new medication
            addMedication(medicationComboBox.getEditor().getText());
            // clear the combo box text field
            medicationComboBox.getSelectionModel().clearSelection();
            medicationComboBox.editorProperty().get().setText(null);
            // and also finally make sure the dialog doesn't get hidden
            e.consume();
        });
        // Pressing Enter in the dialog triggers the add action instead of closing.
        addButton.setDefaultButton(true);
        // show the dialog
        medDialog.showDialogAndWait();
    }

    /**
     * Creates a new Medication on each call, so entering the same name twice adds two separate
     * entries.
     */
    private void addMedication(String medicine) {
        Medication med = new Medication();
        med.setMedicine(medicine);
        medications.add(med);
    }


    /**
     * A menu row showing the medicine name with a trash button that removes that medication from
     * the editor's list.
     */
    private final class MedicationMenuItem extends MenuItem {
        private final Medication medication;

        public MedicationMenuItem(List<Medication> medications, Medication medication) {
            super();
            getStyleClass().add("medication-menu-item");
            Label caption = new Label(medication.getMedicine());
            caption.setMaxWidth(Double.MAX_VALUE);
            Button removeButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.TRASH));
            // Only the shared list is changed here. The list listener then drops this item from
            // the map and rebuilds the menu. List.remove takes out the first element equal to this
            // medication.
            removeButton.setOnAction(e -> medications.remove(medication));
            HBox hbox = new HBox(caption, removeButton);
            hbox.getStyleClass().add("hbox");
            // Rows are kept at least as wide as the menu button, so the trash buttons line up at
            // the right edge.
            hbox.minWidthProperty().bind(selectedMedicationMenu.widthProperty());
            HBox.setHgrow(caption, Priority.ALWAYS);
            HBox.setHgrow(removeButton, Priority.NEVER);

            this.medication = medication;
            setGraphic(hbox);
        }

        public Medication getMedication() {
            return medication;
        }
    }
}
