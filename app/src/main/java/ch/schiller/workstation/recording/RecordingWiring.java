/*
 * Sets up the recording side of the program in two steps that must run in order. register loads
 * the settings, creates the exchange folders and adds the config providers, the upload manager,
 * the preload model, a message listener and the wiring itself to the service lookup. join, called
 * later with the navigator, creates the PDF export manager and returns the home actions. Modules
 * then add report models and reviews per recording type into two enum maps, which review, the PDF
 * export and the upload consult. A type with no entry falls back to the plain view or to no
 * report.
 */
package ch.schiller.workstation.recording;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.model.PreloadRecordingModel;
import ch.schiller.recording.model.PreviousPatientInfoModel;
import ch.schiller.recording.pdfexport.PdfExportManager;
import ch.schiller.recording.ui.EMandatoryRecordingField;
import ch.schiller.recording.ui.RecordingMessageListener;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.services.DataFolder;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.settings.ISettingsService;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.upload.RecordingUploadManager;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javafx.scene.control.ChoiceDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins 001_recording to the program: the EMR settings and their GDT, SEMA2 and look-up providers, the upload of
 * stored recordings, the PDF export to removable storage, the patient entry before a recording and the list of
 * stored recordings. The modules' wirings add what each recording type brings: its report model (for PDFs and
 * exports), its review and its start ({@link #addRecordingType}, {@link #newRecordingEntry}).
 */
public final class RecordingWiring {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingWiring.class);

    /**
     * The types the automatic export after storing accepts; manual PDFs are not limited by this
     * set.
     */
    private static final Set<ERecordingType> AUTO_PDF_TYPES = EnumSet.of(ERecordingType.RestingECG,
            ERecordingType.RestingRhythm, ERecordingType.ExerciseECG, ERecordingType.SaECG);

    private final RecordingSettings settings;
    /**
     * Filled by addRecordingType; a later call for the same type replaces the earlier entry.
     */
    private final Map<ERecordingType, BiFunction<RecordingData, EApplicableFilter, IReportDataModel>> reportModels =
            new EnumMap<>(ERecordingType.class);
    private final Map<ERecordingType, Consumer<RecordingData>> reviews = new EnumMap<>(ERecordingType.class);
    private final PreloadRecordingModel preloadModel = new PreloadRecordingModel();
    /**
     * Null until join runs, so everything that navigates or exports needs join first.
     */
    private Navigator navigator;
    private PdfExportManager pdfExportManager;

    private RecordingWiring(RecordingSettings settings) {
        this.settings = settings;
    }

    /**
     * Registers 001's services: called by the start before the window opens, after the platform services (store,
     * message service, settings). Reads {@code settings/recording.xml} (written with the defaults if missing).
     */
    public static RecordingWiring register() {
        Path data = DataFolder.get();
        // A settings service already in the lookup is used; otherwise one is created over the
        // settings folder, and it is not added to the lookup.
        ISettingsService settingsService = ServiceLookup.lookupOptional(ISettingsService.class)
                .orElseGet(() -> new XMLSettingsService(DataFolder.settings()));
        // When nothing can be loaded, the defaults are written once and used.
        RecordingSettings settings = settingsService.load(RecordingSettings.NAME, RecordingSettings.class)
                .orElseGet(() -> {
                    RecordingSettings defaults = new RecordingSettings();
                    settingsService.save(RecordingSettings.NAME, defaults);
                    return defaults;
                });
        RecordingWiring wiring = new RecordingWiring(settings);
        // Both providers get the data folder and read the settings through a supplier over this
        // one object.
        GdtConfigProvider gdt = new GdtConfigProvider(() -> settings, data);
        Sema2ConfigProvider sema2 = new Sema2ConfigProvider(() -> settings, data);
        // Created before anything is registered; folders that already exist are left alone, and a
        // failure ends register with an UncheckedIOException.
        createFolders(gdt.getImportDirectory(), gdt.getExportDirectory(), gdt.getPdqDirectory().toString(),
                sema2.getImportDirectory(), sema2.getExportDirectory());
        ServiceLookup.add(gdt);
        ServiceLookup.add(sema2);
        // a null report configuration prints the exports' PDFs as the PDF generator's settings say
        ServiceLookup.add(new RecordingUploadManager(() -> settings.emrIntegration, wiring::reportModelOf, () -> null));
        ServiceLookup.add(wiring.preloadModel);
        // Called only for its effect; the returned instance is not kept.
        PreviousPatientInfoModel.getInstance();
        RecordingMessageListener listener = new RecordingMessageListener();
        // The listener gets these two values once; later changes to the settings object do not
        // reach it.
        listener.emrIntegrationTypeProperty().set(settings.emrIntegration);
        listener.transmitAfterAcquisitionProperty().set(settings.transmitAfterAcquisition);
        ServiceLookup.lookup(IMessageService.class).addListener(listener);
        // The wiring itself is added last, after everything it depends on.
        ServiceLookup.add(wiring);
        return wiring;
    }

    private static void createFolders(String... folders) {
        try {
            for (String folder : folders) {
                Files.createDirectories(Path.of(folder));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Joins the recordings to the main window (on the JavaFX thread): starts the PDF export to removable storage and
     * returns the home entries (stored recordings, open a recording file, patient entry).
     */
    public List<ActivityAction> join(Navigator navigator) {
        this.navigator = navigator;
        // The manager prints through printModel, so it also sees report models that modules add
        // after join.
        pdfExportManager = new PdfExportManager(this::printModel);
        ServiceLookup.add(pdfExportManager);
        ServiceLookup.lookup(IMessageService.class).addListener(new IMessageListener() {
            @Override
            public boolean acceptMessage(Message message) {
                // pdfAutoExport is read at each message, so a change to the settings object takes
                // effect without registering again.
                return message.getType() == EMessageType.RecordingStored && settings.pdfAutoExport;
            }

            @Override
            public void messageReceived(Message message) {
                Recording stored = ((RecordingData) message.getPayload()).getRecording();
                // the automatic export prints the ECG types only (StorePdfReportService refuses the others)
                if (AUTO_PDF_TYPES.contains(stored.getRecordingType())) {
                    pdfExportManager.queueRecording(stored);
                }
            }
        });
        // One list view serves both the Recordings and the OpenFile entry.
        RecordingListView list = new RecordingListView(navigator, this);
        // The plain patient entry uses type Unknown, requires the patient id and last name, and
        // ends in savePatient instead of a recording.
        return List.of(
                action("Recordings", () -> navigator.navigate(list)),
                action("OpenFile", list::openFile),
                action("PatientEntry", () -> navigator.navigate(new PatientEntryView(navigator, this,
                        text("PatientEntry.Title"), ERecordingType.Unknown,
                        List.of(EMandatoryRecordingField.PatientId, EMandatoryRecordingField.Lastname),
                        this::savePatient))));
    }

    /**
     * Adds what a module brings for its recording type: the report model its PDFs and EMR exports print (null: none)
     * and the review that opens a loaded recording (null: the plain recording view).
     */
    public void addRecordingType(ERecordingType type,
            BiFunction<RecordingData, EApplicableFilter, IReportDataModel> reportModel, Consumer<RecordingData> review) {
        // A null argument leaves any earlier entry for that type in place.
        if (reportModel != null) {
            reportModels.put(type, reportModel);
        }
        if (review != null) {
            reviews.put(type, review);
        }
    }

    /**
     * A home entry that starts a recording of the type: first the patient entry, which checks the module's mandatory
     * fields, then the module's start with the entered recording (with its visit and patient).
     */
    public ActivityAction newRecordingEntry(String key, String text, ERecordingType type,
            List<EMandatoryRecordingField> mandatoryFields, Consumer<Recording> start) {
        // a recording started here for a patient entered at the station is announced to the EMR as a GDT order
        Consumer<Recording> announced = recording -> {
            // The order is exported before the module's start runs.
            Worklist.exportAdHocOrder(recording);
            start.accept(recording);
        };
        // A new view is built on each activation, so every start gets an empty form.
        return action(key, text, () -> navigator.navigate(
                new PatientEntryView(navigator, this, text, type, mandatoryFields, announced)));
    }

    /** Stores a finished recording in the background; success and failure go out as messages. */
    public StoreRecordingTask store(RecordingData data) {
        // submit returns at once; the task is returned so the caller can follow its state.
        StoreRecordingTask task = new StoreRecordingTask(data);
        TaskScheduler.getInstance().submit(task);
        return task;
    }

    /**
     * Writes an edited recording again with the PDF and EMR states that the store holds now, under the store's lock:
     * the PDF export and the upload set those states while the recording is open.
     */
    public static void update(Recording recording, RecordingData data) throws IOException {
        IRecordingService store = ServiceLookup.lookup(IRecordingService.class);
        // Synchronizing on the store keeps the read of the current states and the write together
        // against other code that locks the store.
        synchronized (store) {
            Recording stored = store.getRecording(recording.getId());
            if (stored != null) {
                // The stored states replace the recording's own; a recording not found in the
                // store keeps its values.
                recording.setSynced(stored.getSynced());
                recording.setPdfExported(stored.getPdfExported());
            }
            store.updateRecording(recording, data, null);
        }
    }

    /**
     * Writes a review's edits ({@link #update}) and sends the edited recording to the EMR again, as a stored one is
     * sent, so that the practice system gets the interpretation written in the review.
     */
    public void saveEdits(Recording recording, RecordingData data) throws IOException {
        update(recording, data);
        // Sent again only when an EMR is set and sending after acquisition is on, the same two
        // settings the message listener got at registration.
        if (settings.emrIntegration != EEmrIntegration.None && settings.transmitAfterAcquisition) {
            ServiceLookup.lookup(RecordingUploadManager.class).queueRecording(recording);
        }
    }

    /**
     * A manual PDF of the data to the removable storage, in a report format the user chooses among those that print
     * the data.
     */
    public void exportPdf(IReportDataModel data) {
        // Checked first, so no format list is built while the storage is missing.
        if (!pdfExportManager.readyToExportProperty().get()) {
            Dialogs.showError(text("Pdf.Title"), text("Pdf.NoStorage"), "NoRemovableStorageDialog");
            return;
        }
        // Keyed by display name in the default locale and kept in insertion order; the first
        // format is the dialog's default, and of two formats with the same name only the later one
        // stays.
        Map<String, IReportFormat> formats = new LinkedHashMap<>();
        ServiceLookup.lookup(PdfGenerator.class).getReportFormats(data)
                .forEach(f -> formats.put(f.getDisplayName(Locale.getDefault()), f));
        if (formats.isEmpty()) {
            Dialogs.showError(text("Pdf.Title"), text("Pdf.NoFormat"), "NoReportFormatDialog");
            return;
        }
        ChoiceDialog<String> choice = new ChoiceDialog<>(formats.keySet().iterator().next(), formats.keySet());
        choice.setTitle(text("Pdf.Title"));
        choice.setHeaderText(text("Pdf.ChooseFormat"));
        choice.getDialogPane().setId("ChooseReportFormatDialog");
        // Cancelling the dialog exports nothing.
        choice.showAndWait().ifPresent(name -> pdfExportManager.createManualPdf(data, formats.get(name)));
    }

    /** A manual PDF of a loaded recording, when its module brings a report model. */
    void exportPdf(RecordingData data) {
        // Manual PDFs of loaded recordings always use the OFF filter.
        IReportDataModel model = reportModel(data, EApplicableFilter.OFF);
        if (model == null) {
            Dialogs.showError(text("Pdf.Title"), text("Pdf.NoFormat"), "NoReportFormatDialog");
        } else {
            exportPdf(model);
        }
    }

    PdfExportManager getPdfExportManager() {
        return pdfExportManager;
    }

    PreloadRecordingModel getPreloadModel() {
        return preloadModel;
    }

    RecordingSettings getSettings() {
        return settings;
    }

    /** Opens the loaded recording in its module's review, or in the plain recording view. */
    void review(RecordingData data) {
        // A module's review is called directly; otherwise a new RecordingView is opened through
        // the navigator.
        reviews.getOrDefault(data.getRecording().getRecordingType(),
                d -> navigator.navigate(new RecordingView(navigator, this, d))).accept(data);
    }

    /** The report model of the loaded recording, or null when its module brings none. */
    IReportDataModel reportModel(RecordingData data, EApplicableFilter filter) {
        BiFunction<RecordingData, EApplicableFilter, IReportDataModel> model =
                reportModels.get(data.getRecording().getRecordingType());
        return model == null ? null : model.apply(data, filter);
    }

    /** The report model the PDF export prints; it fails for a type whose module brings none. */
    private IReportDataModel printModel(RecordingData data, EApplicableFilter filter) {
        // Turns a missing report model into an UnsupportedOperationException, so the export
        // manager never gets null from here.
        return Optional.ofNullable(reportModel(data, filter)).orElseThrow(() -> new UnsupportedOperationException(
                "No report for recordings of type " + data.getRecording().getRecordingType()));
    }

    /** The report data of a stored recording for its EMR export, or null without one. */
    private IReportDataModel reportModelOf(Recording recording) {
        try {
            // Loads the stored recording again with weak validation, for its own type only; any
            // failure is logged and gives null, and the upload goes on without report data.
            return reportModel(new RecordingLoader(EValidationStrength.Weak, EnumSet.of(recording.getRecordingType()),
                    recording).load(), EApplicableFilter.OFF);
        } catch (Exception e) {
            LOG.warn("No report data for recording {}: exported without measurements", recording.getId(), e);
            return null;
        }
    }

    /** The patient entry's end without a recording: the patient and visit are kept at the station. */
    private void savePatient(Recording recording) {
        // The patient and visit are stored one after the other and the view returns home; the
        // recording built by the entry is not stored.
        Patient patient = recording.getVisit().getPatient();
        ServiceLookup.lookup(IPatientService.class).storePatient(patient);
        ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
        navigator.home();
    }

    private static ActivityAction action(String key, Runnable run) {
        return action(key, text("Home." + key), run);
    }

    /** An action that runs the given code. */
    static ActivityAction action(String key, String text, Runnable run) {
        return new ActivityAction(key, text, null, run);
    }

    /**
     * Looks the key up in the translations belonging to this class, with args passed on to fill
     * its placeholders.
     */
    static String text(String key, Object... args) {
        return I18N.translate(RecordingWiring.class, key, args);
    }
}
