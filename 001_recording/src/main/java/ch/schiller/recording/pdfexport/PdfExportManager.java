package ch.schiller.recording.pdfexport;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.services.storage.StorageDeviceDiscoverer;
import ch.schiller.ui.Dialogs;
import ch.schiller.utils.RecordingPatternReplacer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observe the storage devices for new storages. If a storage becomes available the manager will
 * check for available recordings to export and will export them immediately.
 *
 */
public final class PdfExportManager {

    private static final Logger LOG = LoggerFactory.getLogger(PdfExportManager.class);

    /**
     * Hours, minutes and seconds are joined by '-' rather than ':', so the time part of a file
     * name holds no colon.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * Caps only the results with state Exported; failed and other results are never trimmed by
     * this limit.
     */
    private static final int MAX_EXPORT_RESULTS = 10;


    private final StorageDeviceDiscoverer deviceDiscoverer;
    private final ObservableList<Recording> exportQueue = FXCollections.observableArrayList();
    private final ObservableList<Recording> unmodifiableExportQueue = FXCollections.unmodifiableObservableList(exportQueue);
    private final BooleanProperty running = new SimpleBooleanProperty();

    private final ObservableList<PdfExportResult> exportResults = FXCollections.observableArrayList();
    /**
     * Live filtered view of exportResults, so hasFailedExports follows every change to the results
     * list.
     */
    private final ObservableList<PdfExportResult> failedResults = exportResults.filtered(r -> r.getExportState()==ERecordingPdfExportState.ExportFailed);
    
    private final ObjectProperty<Path> storagePath = new SimpleObjectProperty<>();
    private final BooleanBinding storageAvailable;
    private final ListChangeListener<Recording> exportQueueChanged;


    private final StorePdfReportService exportService;
    private final StorePdfReportService manualExportService;
    
    private final ObjectProperty<EApplicableFilter> ecgDisplayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
    private final ObjectProperty<EApplicableFilter> exerciseDisplayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);

    /**
     * Create a new PDF Exporter. The reportModelFilterFunction will be called to create a report
     * model for a recording. The service checks for connected storage devices and relies on the
     * creation of a printable data model to generate PDF files.
     *
     * @param reportModelFilterFunction The report model factory function
     */
    public PdfExportManager(final BiFunction<RecordingData, EApplicableFilter, IReportDataModel> reportModelFilterFunction) {

        deviceDiscoverer = new StorageDeviceDiscoverer();
        // runLater keeps storagePath updates, and any export they start, on the FX application
        // thread.
        deviceDiscoverer.getStoragePaths().addListener((ListChangeListener<? super Path>) change -> Platform
                .runLater(this::updateStoragePath));
        deviceDiscoverer.start();
        // Picks up devices already known at start; the listener only reports later changes.
        updateStoragePath();

        storageAvailable = storagePath.isNotNull();
        storageAvailable.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                exportNextRecording();
            }
        });

        // Kept in a field so pdfExportSucceeded can detach and reattach the very same listener
        // instance.
        exportQueueChanged = change -> {
            if (!exportQueue.isEmpty()) {
                exportNextRecording();
            }
        };
        exportQueue.addListener(exportQueueChanged);


        exportService = new StorePdfReportService(reportModelFilterFunction);
        exportService.setOnSucceeded(event -> pdfExportSucceeded(exportService.getValue()));
        exportService.setOnFailed(event -> pdfExportFailed(event, exportService.recordingProperty().get()));

        exportService.ecgDisplayFilterProperty().bind(ecgDisplayFilter);
        exportService.exerciseDisplayFilterProperty().bind(exerciseDisplayFilter);

        manualExportService = new StorePdfReportService(reportModelFilterFunction);
        manualExportService.setOnSucceeded(this::manualPdfExportSucceeded);
        manualExportService.setOnFailed(this::manualPdfExportFailed);

        manualExportService.ecgDisplayFilterProperty().bind(ecgDisplayFilter);
        manualExportService.exerciseDisplayFilterProperty().bind(exerciseDisplayFilter);

        // Covers both services, so no automatic export starts while a manual export is running.
        running.bind(exportService.runningProperty().or(manualExportService.runningProperty()));
    }

    /**
     * Get an observable list containing the recordings waiting to be exported. The exporter may
     * already be running.
     *
     * @return An unmodifiable observable list of queued recordings to export
     */    
    public ObservableList<Recording> getUnmodifiableExportQueue() {
        return unmodifiableExportQueue;
    }

    /**
     * A binding indicating if the exporter is ready to perform an export. If this binding is true
     * the exporter may also be running the export.
     *
     * @return A binding that indicates if the exporter is ready to perform an export
     */    
    public BooleanBinding readyToExportProperty() {
        return storageAvailable;
    }

    /**
     * Indicates if the exporter is currently exporting a recording.
     *
     * @return A running indicator
     */    
    public ReadOnlyBooleanProperty runningProperty() {
        return running;
    }

    /**
     * A binding which indicates if there's a failed PDF export.
     *
     * @return A binding indicating a failed PDF export
     */
    public BooleanBinding hasFailedExports(){
        return Bindings.isNotEmpty(failedResults);
    }

    /**
     * The ECG display filter used for the default PDF report print model
     * @return ECG display filter
     */
    public ObjectProperty<EApplicableFilter> ecgDisplayFilterProperty() {
        return ecgDisplayFilter;
    }

    /**
     * The exercise display filter used for the default PDF report print model
     * @return Exercise display filter
     */
    public ObjectProperty<EApplicableFilter> exerciseDisplayFilterProperty() {
        return exerciseDisplayFilter;
    }

    private void updateStoragePath() {
        // Only the first discovered storage path is used; with no device the path is null and
        // storageAvailable turns false.
        storagePath.set(deviceDiscoverer.getStoragePaths().isEmpty() ? null : deviceDiscoverer.getStoragePaths().get(0));
    }

    private void exportNextRecording() {
        LOG.debug("Export next recording");
        // Service.restart would cancel a running export, so a second request must return here
        // instead.
        if (running.get()) {
            LOG.debug("Export already running");
            return;
        }
        if (!storageAvailable.get()) {
            LOG.debug("Not ready for export. Storage not available");
            return;
        }
        if (exportQueue.isEmpty()) {
            LOG.debug("No more recordings to export");
            return;
        }

        // Takes the newest entry first. Recordings requeued at index 0 are therefore exported
        // last.
        final Recording recording = exportQueue.get(exportQueue.size() - 1);
        exportService.recordingProperty().set(recording);
        exportService.storeLocationProperty().set(createFileName(recording));
        // Without a print model the task loads the recording and builds the model with the current
        // display filter.
        exportService.printModelProperty().set(null);
        exportService.restart();
    }

    /**
     * Add a recording to the export queue.
     *
     * @param recording The recording to persist to a storage device as PDF file
     */
    public void queueRecording(Recording recording) {
        // The queue listener restarts the export service, which must be driven from the FX
        // application thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> queueRecording(recording));
            return;
        }

        // Duplicates are detected by id. The recording being exported stays queued until it
        // finishes, so it cannot be queued twice.
        if (!exportQueue.stream().anyMatch(r -> Objects.equals(r.getId(), recording.getId()))) {
            LOG.debug("Queueing recording {} ({})", recording.getId(), recording.getStartTime());
            exportQueue.add(recording);
        }
    }

    private void pdfExportSucceeded(final Recording recording) {
        try {
            // Detached so removing or requeueing does not start the next export inside this
            // handler; the runLater below starts it instead.
            exportQueue.removeListener(exportQueueChanged);
            // Matches by equals on the returned recording, while the failure path matches by id.
            exportQueue.removeIf(queuedRecording -> queuedRecording.equals(recording));
            if (recording.getPdfExported() == ERecordingPdfExportState.NotExported) {
                /* Not exported -> requeue */
                LOG.error("Export not executed, requeueing recording " + recording.getId());
                // Requeued at the front, which is the end exportNextRecording takes from last.
                exportQueue.add(0, recording);
            }
        } finally {
            exportQueue.addListener(exportQueueChanged);
        }
        // storeLocation still holds this export's path, because the next export is only started
        // after this handler.
        LOG.info("PDF Export finished with state {} at location {}", recording.getPdfExported(), exportService.storeLocationProperty().get().getFileName());

        final ERecordingPdfExportState exportState = recording.getPdfExported();
        if (exportState == ERecordingPdfExportState.Exported) {
            ServiceLookup.lookup(IMessageService.class).publish(MessageFactory.createRecordingPdfExportedMessage(recording));
        }
        addExportResult(new PdfExportResult(recording.getId(), exportState));
        /* Restart export after the GUI loop. */
        Platform.runLater(this::exportNextRecording);
    }

    private void pdfExportFailed(final WorkerStateEvent event, final Recording recording) {
        LOG.error("PDF export failed", event.getSource().getException());
        if (recording != null) {
            LOG.error("Export service failed for recording {}", recording.getId(), event.getSource().getException());
            // A failed recording is dropped from the queue and not retried automatically; its
            // failure stays visible in the results.
            exportQueue.removeIf(r -> Objects.equals(r.getId(), recording.getId()));
            addExportResult(new PdfExportResult(recording.getId(), ERecordingPdfExportState.ExportFailed));
            /* Restart export after the GUI loop. */
            Platform.runLater(this::exportNextRecording);
        }
    }

    private void addExportResult(final PdfExportResult result) {
        // Keeps one result per recording: a newer result replaces the older one and moves to the
        // front.
        exportResults.removeIf(r -> Objects.equals(r.getRecordingId(), result.getRecordingId()));
        exportResults.add(0, result);
        // Only Exported results count toward the limit and the oldest is removed first. Example:
        // 11 Exported and 3 ExportFailed entries lose the last Exported one, leaving 13 entries.
        final FilteredList<PdfExportResult> succeededResults = exportResults.filtered(r -> r.getExportState()==ERecordingPdfExportState.Exported);
        while (succeededResults.size()>MAX_EXPORT_RESULTS){
            exportResults.remove(succeededResults.get(succeededResults.size() - 1));
        }
    }

    /**
     * Manually create a pdf for a print model. If a PDF is already present on the device the user
     * will get informed and can decide if the existing pdf should be replaced.
     *
     * @param printDataModel The report model which was edited
     * @param reportFormat The report format to use
     */
    public void createManualPdf(final IReportDataModel printDataModel, final IReportFormat reportFormat) {
        if (printDataModel == null) {
            return;
        }

        // Requires an available storage device, since the file name is resolved against
        // storagePath.
        final Path pdfFile = createFileName(printDataModel.getRecording());
        if (Files.exists(pdfFile)) {
            if (!showOverwriteConfirmationDialog()) {
                return;
            }
        }

        // Unlike the queued export, the edited print model is passed on so the task does not
        // rebuild it.
        manualExportService.recordingProperty().set(printDataModel.getRecording());
        manualExportService.printModelProperty().set(printDataModel);
        final ReportConfig reportConfig = new ReportConfig(new GenericReportConfig());
        reportConfig.setReportFormatKey(reportFormat.getKey());
        manualExportService.reportConfigProperty().set(reportConfig);
        manualExportService.storeLocationProperty().set(pdfFile);
        manualExportService.restart();
    }

    private boolean showOverwriteConfirmationDialog() {
        final Optional<ButtonType> result = Dialogs.showConfirmation(
                I18N.translate(PdfExportManager.class, "pdfexportmanager.fileexists.dialog.title"),
                I18N.translate(PdfExportManager.class, "pdfexportmanager.fileexists.dialog.message"),
                "ConfirmOverwritePdfDialog");

        // Closing the dialog without a choice counts as NO; only a YES answer overwrites.
        return result.orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.YES;
    }

    private Path createFileName(Recording recording) {
        final Patient patient = recording.getVisit().getPatient();
        // Builds "<patientId>_<lastname>_<firstname>_<start time>_<type>.pdf". A null name leaves
        // its part empty, giving two underscores in a row.
        String fileName = new StringBuilder()
                .append(patient.getPatientId()).append('_')
                .append(patient.getLastname() != null ? patient.getLastname() : "")
                .append('_')
                .append(patient.getFirstname() != null ? patient.getFirstname() : "")
                .append('_')
                .append(recording.getStartTime().withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(DATETIME_FORMAT)))
                .append('_')
                .append(recording.getRecordingType().toString())
                .append(".pdf")
                .toString();
        
        // Applied to the whole assembled name, so patient names and the type are covered as well.
        fileName = RecordingPatternReplacer.removeInvalidChars(fileName);

        return storagePath.get().resolve(fileName);
    }

    private void manualPdfExportFailed(final WorkerStateEvent event) {
        // The edited model is released once the manual export ends, whether it succeeded or
        // failed.
        manualExportService.printModelProperty().set(null);
        /* Restart export after the GUI loop. */
        Platform.runLater(this::exportNextRecording);
        LOG.error("PDF print failed", event.getSource().getException());
        Dialogs.showError(I18N.translate(PdfExportManager.class, "pdfexportmanager.failed.dialog.title"),
                I18N.translate(PdfExportManager.class, "pdfexportmanager.failed.dialog.text", event.getSource().getException().getLocalizedMessage()),
                "PdfErrorDialog");
    }

    private void manualPdfExportSucceeded(final WorkerStateEvent event) {
        manualExportService.printModelProperty().set(null);
        LOG.info("Manual PDF export finished: {}", manualExportService.storeLocationProperty().get().getFileName());
        /* Restart export after the GUI loop. */
        Platform.runLater(this::exportNextRecording);
    }
}
