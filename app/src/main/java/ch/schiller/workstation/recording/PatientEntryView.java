/*
 * Collects patient, visit and recording details into one PdfModel through form controls bound both
 * ways, and turns them into a linked Recording on Continue. The two patient query helpers write
 * their results into the same model, so a look-up fills the form in place. They share pdqMode,
 * which is also stored with the patient kept as the previous one. proceed commits the date picker,
 * runs the mandatory-field check, remembers the patient and then hands recording() to the start
 * consumer given by the caller. Previous and Clear refill or reset the model, and the bound
 * controls follow.
 */
package ch.schiller.workstation.recording;

import static ch.schiller.workstation.recording.RecordingWiring.text;

import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.fx.components.combobox.EnumChoiceBox;
import ch.schiller.fx.components.converter.HeightConverter;
import ch.schiller.fx.components.converter.WeightConverter;
import ch.schiller.recording.model.PdfModel;
import ch.schiller.recording.model.PreviousPatientInfoModel;
import ch.schiller.recording.ui.EMandatoryRecordingField;
import ch.schiller.recording.ui.MedicationEditor;
import ch.schiller.recording.ui.MissingMandatoryValueDialog;
import ch.schiller.recording.ui.RecorderMandatoryFieldChecker;
import ch.schiller.recording.ui.RecordingAgeField;
import ch.schiller.recording.ui.RecordingDetailInfoNode;
import ch.schiller.recording.ui.pdq.ExecutePDQByVisitId;
import ch.schiller.recording.ui.pdq.ExecutePDQbyPatientId;
import ch.schiller.services.pdq.EPDQMode;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The patient, visit and recording entry before a recording, with the look-up by patient id or visit id:
 * 001's combined model with its widgets, the mandatory-field check of the recording type, and the previous
 * patient. Continue hands the entered recording (with its visit and patient) on.
 */
final class PatientEntryView extends ActivityView {

    /**
     * The single model behind every control; each query helper gets it for several parameters, so
     * their results land directly in the form.
     */
    private final PdfModel model = new PdfModel();
    /**
     * The query mode of the last look-up, shared with both query helpers: Previous takes it over
     * from the previous patient, Clear sets it to null, and proceed passes it on when the patient
     * is remembered.
     */
    private final ObjectProperty<EPDQMode> pdqMode = new SimpleObjectProperty<>();
    private final ExecutePDQbyPatientId pdqByPatientId = new ExecutePDQbyPatientId(model, model, pdqMode);
    private final ExecutePDQByVisitId pdqByVisitId = new ExecutePDQByVisitId(model, model, model, pdqMode);
    private final ERecordingType type;
    /**
     * Fields checked on Continue; an empty list lets every entry through without the dialog.
     */
    private final List<EMandatoryRecordingField> mandatoryFields;
    /**
     * Receives the built recording; the view does not navigate anywhere itself after Continue.
     */
    private final Consumer<Recording> start;
    /**
     * Comma-separated names read from the settings at construction and split when the form is
     * built.
     */
    private final String medicationNames;
    /**
     * Kept as a field because proceed must commit the picker's typed text before the model is
     * read.
     */
    private final DatePicker birth = new DatePicker();

    PatientEntryView(Navigator navigator, RecordingWiring wiring, String title, ERecordingType type,
            List<EMandatoryRecordingField> mandatoryFields, Consumer<Recording> start) {
        super(navigator, ViewType.Acquisition, null);
        this.type = type;
        this.mandatoryFields = mandatoryFields;
        this.start = start;
        setTitle(title);
        // The type is set before any widget is built, so the detail node and the mandatory check
        // see the view's type from the start.
        model.recordingTypeProperty().set(type);
        model.editRecordingEnabledProperty().set(true);
        ActivityAction previous = action("Previous", this::fillPrevious);
        // Previous stays disabled until some earlier entry has been remembered as the previous
        // patient.
        previous.disabledProperty().bind(PreviousPatientInfoModel.getInstance().previousPatientProperty().isNull());
        getActions().setAll(previous, action("Clear", this::clear), action("Continue", this::proceed));
        medicationNames = wiring.getSettings().medications;
    }

    PdfModel getModel() {
        return model;
    }

    @Override
    protected Region onCreate() {
        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(6);
        form.getStyleClass().add("patient-entry");
        // Each addRow increments the row, so the fields stack in the order written; the last row
        // uses row without incrementing.
        int row = 0;
        form.addRow(row++, label("PatientId"), lookup(model.patientIdProperty(), "PatientId",
                () -> pdqByPatientId.execute(model.patientIdProperty().get())));
        form.addRow(row++, label("VisitId"), lookup(model.visitIdProperty(), "VisitId",
                () -> pdqByVisitId.execute(model.visitIdProperty().get())));
        form.addRow(row++, label("Lastname"), field(model.lastnameProperty(), "Lastname"));
        form.addRow(row++, label("Firstname"), field(model.firstnameProperty(), "Firstname"));
        birth.setId("DateOfBirth");
        // The picker passes a typed date to the model only once it commits a value, which is why
        // proceed calls commitValue first.
        birth.valueProperty().bindBidirectional(model.dateOfBirthProperty());
        form.addRow(row++, label("DateOfBirth"), birth);
        RecordingAgeField age = new RecordingAgeField();
        age.setId("Age");
        // Age follows the date of birth one way, while its own value is bound both ways, so a
        // typed age also reaches the model.
        age.dateOfBirthProperty().bind(model.dateOfBirthProperty());
        age.ageProperty().bindBidirectional(model.ageProperty());
        form.addRow(row++, label("Age"), age);
        form.addRow(row++, label("Gender"), choice(new EnumChoiceBox<>(EGender.class, false, null, null),
                model.genderProperty(), "Gender"));
        form.addRow(row++, label("Ethnicity"), choice(new EnumChoiceBox<>(EEthnicity.class, false, null, null),
                model.ethnicityProperty(), "Ethnicity"));
        TextField height = new TextField();
        height.setId("Height");
        // The converter turns the text into the model's height value and back; the weight field
        // below works the same way.
        Bindings.bindBidirectional(height.textProperty(), model.recordingHeightProperty(), new HeightConverter(null));
        form.addRow(row++, label("Height"), height);
        TextField weight = new TextField();
        weight.setId("Weight");
        Bindings.bindBidirectional(weight.textProperty(), model.recordingWeightProperty(), new WeightConverter(null));
        form.addRow(row++, label("Weight"), weight);
        form.addRow(row++, label("Pacemaker"), choice(new EnumChoiceBox<>(EPacemaker.class, false, null, null),
                model.recordingPacemakerProperty(), "Pacemaker"));
        MedicationEditor medication = new MedicationEditor();
        // The pattern splits on commas and drops the spaces around them, so "Nitrate , Diuretic"
        // gives the two names Nitrate and Diuretic.
        medication.selectableMedicationsProperty().setAll(Arrays.asList(medicationNames.split("\\s*,\\s*")));
        // A content binding keeps the editor's list and the model's list equal in both directions
        // without replacing either list object.
        Bindings.bindContentBidirectional(medication.getMedications(), model.getMedications());
        form.addRow(row++, label("Medication"), medication);
        form.addRow(row++, label("ReferringPhysician"), field(model.referringPhysicianProperty(), "ReferringPhysician"));
        form.addRow(row++, label("AttendingPhysician"), field(model.attendingPhysicianProperty(), "AttendingPhysician"));
        form.addRow(row++, label("Technician"), field(model.acquiringTechnicianProperty(), "Technician"));
        form.addRow(row++, label("Indication"), field(model.indicationProperty(), "Indication"));
        form.addRow(row, label("Remarks"), field(model.recordingCommentProperty(), "Remarks"));

        RecordingDetailInfoNode<PdfModel> info = new RecordingDetailInfoNode<>(model, true);
        register(info);
        VBox box = new VBox(16, info, form);
        box.setFillWidth(true);
        box.setStyle("-fx-padding: 16");
        // The scroll pane lets the long form fit smaller windows.
        return new ScrollPane(box);
    }

    /**
     * Checks the date of birth (an unreadable one is shown and stays to be mended) and the mandatory fields (asking
     * whether to go on without), remembers the patient and starts.
     */
    void proceed() {
        try {
            // commitValue parses the typed text. An unreadable date throws here, and the error
            // then shows the text next to today's date in the picker's own format as a sample, and
            // the form stays open.
            birth.commitValue();
        } catch (DateTimeParseException e) {
            Dialogs.showError(getTitle(), text("Entry.UnreadableDate", birth.getEditor().getText(),
                    birth.getConverter().toString(LocalDate.now())), "UnreadableDateDialog");
            return;
        }
        // The checker returns the mandatory fields still empty; only a YES in the dialog goes on,
        // and any other answer or closing it returns to the form.
        List<EMandatoryRecordingField> missing = new RecorderMandatoryFieldChecker().checkModel(mandatoryFields, model);
        if (!missing.isEmpty() && new MissingMandatoryValueDialog(missing).showDialogAndWait()
                .filter(ButtonType.YES::equals).isEmpty()) {
            return;
        }
        // The entry counts as an emergency only when both ids are empty; either id alone makes it
        // a regular entry.
        boolean emergency = model.patientIdProperty().isEmpty().get() && model.visitIdProperty().isEmpty().get();
        // The patient is remembered before start runs, so the next entry can offer Previous;
        // fillIfValid gets the model for each of its three model parameters.
        PreviousPatientInfoModel.getInstance().fillIfValid(model, model, model, pdqMode.get(), emergency);
        start.accept(recording());
    }

    /** The entered recording of the view's type, with its visit and patient. */
    Recording recording() {
        // Each fill copies the model's fields into a fresh object. The caller reads the visit and
        // patient back through recording.getVisit().getPatient(), so the links made by
        // addRecording and addVisit here are what it sees.
        Recording recording = model.fillRecordingDataWithModel(new Recording());
        // Set after the fill so the view's own type always wins.
        recording.setRecordingType(type);
        Visit visit = model.fillVisitDataWithModel(new Visit());
        visit.addRecording(recording);
        Patient patient = model.fillPatientDataWithModel(new Patient());
        patient.addVisit(visit);
        return recording;
    }

    /**
     * Copies the remembered patient and visit back into the model, leaving the recording fields as
     * they are, and restores the query mode they were found with.
     */
    private void fillPrevious() {
        PreviousPatientInfoModel previous = PreviousPatientInfoModel.getInstance();
        model.fillModelWithPatientData(previous.getPreviousPatient());
        model.fillModelWithVisitData(previous.getPreviousVisit());
        pdqMode.set(previous.getPreviousPDQMode());
    }

    private void clear() {
        // reset empties the model, type included, so the type is set again right after; the query
        // mode goes back to null as for a fresh entry.
        model.reset();
        model.recordingTypeProperty().set(type);
        pdqMode.set(null);
    }

    private Node lookup(StringProperty id, String key, Runnable query) {
        Button button = new Button(text("Entry.Lookup"));
        button.setId(key + "LookupButton");
        // Disabled while the id is empty and while either query runs, so no two look-ups overlap
        // from either button.
        button.disableProperty().bind(id.isEmpty().or(pdqByPatientId.runningProperty()).or(pdqByVisitId.runningProperty()));
        button.setOnAction(e -> query.run());
        TextField field = field(id, key);
        HBox.setHgrow(field, Priority.ALWAYS);
        return new HBox(6, field, button);
    }

    /**
     * Bound both ways, so typing and query results both show in the same field.
     */
    private static TextField field(StringProperty value, String id) {
        TextField field = new TextField();
        field.setId(id);
        field.textProperty().bindBidirectional(value);
        return field;
    }

    private static <E extends Enum<E>> Node choice(EnumChoiceBox<E> box, ObjectProperty<E> value, String id) {
        box.setId(id);
        box.valueProperty().bindBidirectional(value);
        return box;
    }

    /**
     * Labels read the Entry. keys of the translations.
     */
    private static Label label(String key) {
        return new Label(text("Entry." + key));
    }

    private static ActivityAction action(String key, Runnable run) {
        return RecordingWiring.action(key, text("Entry." + key), run);
    }
}
