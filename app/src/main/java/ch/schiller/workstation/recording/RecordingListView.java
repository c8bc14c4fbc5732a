/*
 * Lists every stored recording in a multi-select table and lets the user open, delete, export or
 * print them, or open a recording file from disk. Opening and the format-choice PDF both go
 * through one LoadRecordingService. load stores the follow-up consumer in onLoaded and restarts
 * the service, and the success handler hands the loaded data to that consumer. Deletion runs on
 * its own service. The table is reloaded after a delete, on resume and on every stored, deleted or
 * PDF-exported message, and the selection is carried over by recording id.
 */
package ch.schiller.workstation.recording;

import static ch.schiller.workstation.recording.RecordingWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.DeleteRecordingsService;
import ch.schiller.recording.LoadRecordingService;
import ch.schiller.recording.pdfexport.PdfExportManager;
import ch.schiller.recording.ui.recordinglist.SelectionInfoPane;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The stored recordings, newest first: select them, open one for review, delete them, export their PDFs to the
 * removable storage; and open a recording file from disk.
 */
final class RecordingListView extends ActivityView {

    private final RecordingWiring wiring;
    private final TableView<Recording> table = new TableView<>();
    /**
     * Built for every recording type, so any selected row can be loaded.
     */
    private final LoadRecordingService loadService = new LoadRecordingService(ERecordingType.Unknown,
            EnumSet.allOf(ERecordingType.class).toArray(ERecordingType[]::new));
    private final DeleteRecordingsService deleteService = new DeleteRecordingsService();
    /**
     * The consumer that gets the next loaded recording; load sets it right before each restart, so
     * the consumer of the latest request runs.
     */
    private Consumer<RecordingData> onLoaded;

    RecordingListView(Navigator navigator, RecordingWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.wiring = wiring;
        setTitle(text("Recordings.Title"));
        table.setId("RecordingTable");
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each column computes its text from the row's recording; Patient and PatientId reach
        // through the visit to its patient.
        table.getColumns().setAll(List.of(
                column("Patient", r -> name(r.getVisit().getPatient())),
                column("PatientId", r -> r.getVisit().getPatient().getPatientId()),
                column("Type", r -> EnumTranslator.translate(r.getRecordingType())),
                column("Time", r -> time(r.getStartTime())),
                column("Pdf", r -> EnumTranslator.translate(r.getPdfExported())),
                column("Emr", r -> EnumTranslator.translate(r.getSynced()))));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        table.setPlaceholder(new Label(text("Recordings.Empty")));
        // A double click runs the same open as the Open action.
        table.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                open();
            }
        });

        ActivityAction open = action("Open", this::open);
        ActivityAction delete = action("Delete", this::delete);
        ActivityAction exportPdf = action("ExportPdf", this::exportPdf);
        ActivityAction pdf = action("PdfFormat", this::pdfOfFormat);
        // Open needs exactly one selected row and no load running; the format PDF shares that rule
        // because it uses the same load service.
        open.disabledProperty().bind(Bindings.size(table.getSelectionModel().getSelectedItems()).isNotEqualTo(1)
                .or(loadService.runningProperty()));
        pdf.disabledProperty().bind(open.disabledProperty());
        // Delete needs at least one selected row and no delete running; the export below needs
        // only a selection.
        delete.disabledProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems())
                .or(deleteService.runningProperty()));
        exportPdf.disabledProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));
        getActions().setAll(open, pdf, exportPdf, delete, action("OpenFile", this::openFile));

        // Runs on the JavaFX thread when the load ends; onLoaded was set by load before the
        // restart.
        loadService.setOnSucceeded(e -> onLoaded.accept(loadService.getValue()));
        loadService.setOnFailed(e -> failed("Open", loadService.getException()));
        deleteService.setOnSucceeded(e -> refresh());
        // The table is reloaded before the error shows, so the list matches the store whether or
        // not the delete went through.
        deleteService.setOnFailed(e -> {
            refresh();
            failed("Delete", deleteService.getException());
        });
        ServiceLookup.lookup(IMessageService.class).addListener(new IMessageListener() {
            @Override
            public boolean acceptMessage(Message message) {
                return EnumSet.of(EMessageType.RecordingStored, EMessageType.RecordingDeleted,
                        EMessageType.RecordingPdfExported).contains(message.getType());
            }

            @Override
            public void messageReceived(Message message) {
                // The reload is posted to the JavaFX thread, where the table must be changed.
                Platform.runLater(RecordingListView.this::refresh);
            }
        });
    }

    @Override
    protected Region onCreate() {
        PdfExportManager pdfs = wiring.getPdfExportManager();
        Label storage = new Label();
        storage.setId("RemovableStorageLabel");
        // Joins two conditions: ready or no storage, followed by the failure note only while some
        // export has failed.
        storage.textProperty().bind(Bindings.when(pdfs.readyToExportProperty())
                .then(text("Recordings.StorageReady")).otherwise(text("Recordings.NoStorage"))
                .concat(Bindings.when(pdfs.hasFailedExports()).then(text("Recordings.PdfFailed")).otherwise("")));
        VBox bottom = new VBox(4, new SelectionInfoPane(table.getSelectionModel()), storage);
        BorderPane pane = new BorderPane(table, null, null, bottom, null);
        pane.getStyleClass().add("recording-list");
        return pane;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to the list, so recordings stored meanwhile appear.
        refresh();
    }

    void refresh() {
        // Ids are captured before setAll because replacing the items can drop the selection. For
        // example, selected ids a and c with a new list c, b, a reselect rows 0 and 2.
        List<Recording> recordings = ServiceLookup.lookup(IRecordingService.class).getAllRecordings();
        List<String> selected = table.getSelectionModel().getSelectedItems().stream().map(Recording::getId).toList();
        table.getItems().setAll(recordings);
        for (int i = 0; i < recordings.size(); i++) {
            if (selected.contains(recordings.get(i).getId())) {
                table.getSelectionModel().select(i);
            }
        }
    }

    TableView<Recording> getTable() {
        return table;
    }

    /** Loads the selected recording and opens its review. */
    void open() {
        load(wiring::review);
    }

    /** Asks whether to delete the selected recordings, then deletes them. */
    void delete() {
        // Copied so that the recordings to delete stay fixed even if the selection changes while
        // the dialog is open.
        List<Recording> selected = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        // Only a YES answer deletes; closing the dialog or any other button does nothing.
        Dialogs.showConfirmation(text("Delete.Title"), text("Delete.Question", selected.size()), "ConfirmDeleteDialog")
                .filter(answer -> answer.getButtonData() == ButtonBar.ButtonData.YES)
                .ifPresent(answer -> delete(selected));
    }

    /** Deletes the recordings with their files and patient data, showing the progress. */
    void delete(List<Recording> recordings) {
        // The items are set before restart, which cancels a run in progress and starts again with
        // them.
        deleteService.getRecordings().setAll(recordings);
        deleteService.restart();
        Dialogs.showProgress(deleteService, true, "DeleteRecordingsDialog");
    }

    /** Queues the selected recordings for the PDF export to the removable storage. */
    void exportPdf() {
        // Each selected recording is queued on its own; this export needs no load, only the
        // recording.
        table.getSelectionModel().getSelectedItems().forEach(wiring.getPdfExportManager()::queueRecording);
    }

    /** A PDF of the selected recording in a report format the user chooses. */
    void pdfOfFormat() {
        load(wiring::exportPdf);
    }

    /** Opens a recording file chosen on disk (held by the preload model while its review opens). */
    void openFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("OpenFile.Title"));
        // The filter admits only files with the SEMA3 extension.
        String extension = "*." + EFileFormat.SEMA3.getExtension();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension, extension));
        // Without a scene the chooser opens with no owner window.
        File file = chooser.showOpenDialog(table.getScene() == null ? null : table.getScene().getWindow());
        if (file != null) {
            openFile(file);
        }
    }

    void openFile(File file) {
        try {
            // Loaded with weak validation on the calling thread; any exception, an unreadable file
            // included, ends in the Open error dialog.
            RecordingData data = new SemaFileLoader(EValidationStrength.Weak).loadFile(file.toPath(), RecordingData.class);
            // The preload model holds the data only while review runs; finally resets it whether
            // the review opened or not.
            wiring.getPreloadModel().preloadedRecordingDataProperty().set(data);
            wiring.getPreloadModel().preloadedRecordingProperty().set(data.getRecording());
            wiring.review(data);
        } catch (Exception e) {
            failed("Open", e);
        } finally {
            wiring.getPreloadModel().reset();
        }
    }

    /**
     * getSelectedItem gives the last selected row; with Open enabled only at one selection, that
     * is the one row.
     */
    private void load(Consumer<RecordingData> then) {
        onLoaded = then;
        loadService.setRecording(table.getSelectionModel().getSelectedItem());
        loadService.restart();
    }

    /**
     * A null cause gives an empty message; the dialog id follows the key, so Open gives
     * OpenFailedDialog.
     */
    private void failed(String key, Throwable cause) {
        Dialogs.showError(text(key + ".Failed"), String.valueOf(cause == null ? "" : cause.getMessage()),
                key + "FailedDialog");
    }

    /** A time as the station shows it, in its time zone. */
    static String time(ZonedDateTime time) {
        // Converted to the system zone, then formatted in the default locale's medium style; null
        // gives an empty cell.
        return time == null ? "" : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .format(time.withZoneSameInstant(ZoneId.systemDefault()));
    }

    /**
     * Gives "Last, First"; a missing last name yields ", First", and a missing first name gives
     * the last name alone.
     */
    private static String name(Patient patient) {
        return (patient.getLastname() == null ? "" : patient.getLastname())
                + (patient.getFirstname() == null ? "" : ", " + patient.getFirstname());
    }

    private static TableColumn<Recording, String> column(String key, Function<Recording, String> value) {
        TableColumn<Recording, String> column = new TableColumn<>(text("Recordings." + key));
        // The text is computed when a cell is filled and does not follow later changes to the
        // recording; refresh brings new values by replacing the items.
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        return column;
    }

    private static ActivityAction action(String key, Runnable run) {
        return RecordingWiring.action(key, text("Recordings." + key), run);
    }
}
