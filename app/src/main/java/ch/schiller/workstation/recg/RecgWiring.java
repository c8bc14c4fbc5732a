/*
 * Connects the resting ECG to the program and drives its workflow around one RestingEcgModel, one
 * acquiring buffer and one recording service shared by every screen. register() adds the module's
 * services before the window opens; join() creates the wiring, whose constructor hooks review and
 * report data into RecordingWiring, and returns the home entry. acquire() fills the model and
 * opens the acquisition screen; when the recorder succeeds, store() saves the result, and review()
 * sets data and opens the analysis. Save, remeasure and the exports then work on the model and on
 * that data.
 */
package ch.schiller.workstation.recg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.recg.RecgRecordingService;
import ch.schiller.recording.recg.RecgRemeasureTask;
import ch.schiller.recording.recg.acquire.RecgAcquiringBuffer;
import ch.schiller.recording.recg.analyze.MeasurementCSVExporter;
import ch.schiller.recording.recg.analyze.RecgAcronymProvider;
import ch.schiller.recording.recg.analyze.RecgCcaaAcronymProvider;
import ch.schiller.recording.recg.analyze.RecgEtmSport2017AcronymProvider;
import ch.schiller.recording.recg.analyze.RecgEtmSportAcronymProvider;
import ch.schiller.recording.recg.gdt.GDTRestingEcgMeasurementProvider;
import ch.schiller.recording.recg.interpretation.RestingEcgPlaceholderProvider;
import ch.schiller.recording.recg.report.Report_AVERAGES_GRID_25_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_AVERAGES_GRID_50_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_AVERAGES_WIDE_50_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_CCAA_COVER_1PAGE;
import ch.schiller.recording.recg.report.Report_ETM_SPORT_CRITERIA_1PAGE;
import ch.schiller.recording.recg.report.Report_H1_FORMAT_50_12p5MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_MEASUREMENTS_1PAGE;
import ch.schiller.recording.recg.report.Report_PANORAMA_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_RHYTHMS_10S_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_RHYTHMS_10S_25MMS_2PAGE;
import ch.schiller.recording.recg.report.Report_RHYTHMS_5S_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_RHYTHMS_5S_50MMS_2PAGE;
import ch.schiller.recording.recg.report.Report_RHYTHMS_GRID_25MMS_1PAGE;
import ch.schiller.recording.recg.report.Report_VECTOR_LOOPS_1PAGE;
import ch.schiller.recording.recg.report.RestingEcgReportModel;
import ch.schiller.recording.recg.report.RestingEcgReportModelConverter;
import ch.schiller.recording.recg.sema2.Sema2RestingEcgMeasurementProvider;
import ch.schiller.recording.recg.ui.RestingEcgModel;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.services.DataFolder;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the resting ECG (005_recg) to the program: its services (the 14 report formats, the acronym, placeholder,
 * GDT and SEMA2 providers), the acquisition screen fed by the amplifier through {@link DataDevices}, and the analysis
 * of a new or stored resting ECG with remeasure, vector ECG, saving, PDF and CSV export. One model serves the
 * resting ECG being recorded or reviewed.
 */
public final class RecgWiring {

    private static final Logger LOG = LoggerFactory.getLogger(RecgWiring.class);

    /**
     * Shared by the acquisition and analysis views and by the recorder; acquire and review reset
     * it before refilling, so a new recording does not carry values of the previous one.
     */
    final RestingEcgModel model = new RestingEcgModel();
    final RecgAcquiringBuffer buffer = new RecgAcquiringBuffer();
    final RecgRecordingService recorder = new RecgRecordingService(model, buffer);
    /** Whether a remeasure runs. */
    final BooleanProperty remeasuring = new SimpleBooleanProperty();
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The stored data of the resting ECG shown, which saving writes again. */
    private RestingEcgData data;

    RecgWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
        model.editRecordingEnabledProperty().set(true);
        recorder.useAutomaticInterpretationProperty().bind(model.automaticInterpretationEnabledProperty());
        // A finished recording is copied from the model into a fresh RestingEcgData, then stored.
        recorder.setOnSucceeded(e -> store(model.fillRestingEcgDataWithModel(new RestingEcgData())));
        recorder.setOnFailed(e -> failed("Acquire.Failed", recorder.getException()));
        // Stored resting ECGs get their report data from reportModel and are opened through
        // review.
        recordings.addRecordingType(ERecordingType.RestingECG, RecgWiring::reportModel, this::review);
        // Work items open the acquisition only when a Worklist service is registered; otherwise
        // this step is skipped.
        ServiceLookup.lookupOptional(Worklist.class).ifPresent(w -> w.addOpener(ERecordingType.RestingECG, this::acquire));
    }

    /** The resting ECG report formats, in the order they are offered. */
    static List<IReportFormat> reportFormats() {
        // New instances of every format on each call.
        return List.of(new Report_RHYTHMS_10S_25MMS_1PAGE(), new Report_RHYTHMS_10S_25MMS_2PAGE(),
                new Report_RHYTHMS_5S_25MMS_1PAGE(), new Report_RHYTHMS_5S_50MMS_2PAGE(),
                new Report_RHYTHMS_GRID_25MMS_1PAGE(), new Report_AVERAGES_GRID_25_25MMS_1PAGE(),
                new Report_AVERAGES_GRID_50_25MMS_1PAGE(), new Report_AVERAGES_WIDE_50_25MMS_1PAGE(),
                new Report_H1_FORMAT_50_12p5MMS_1PAGE(), new Report_PANORAMA_25MMS_1PAGE(),
                new Report_MEASUREMENTS_1PAGE(), new Report_VECTOR_LOOPS_1PAGE(), new Report_CCAA_COVER_1PAGE(),
                new Report_ETM_SPORT_CRITERIA_1PAGE());
    }

    /** Registers the module's services: called by the start before the window opens. */
    public static void register() {
        ServiceLookup.add(new RecgAcronymProvider());
        ServiceLookup.add(new RecgCcaaAcronymProvider());
        ServiceLookup.add(new RecgEtmSportAcronymProvider());
        ServiceLookup.add(new RecgEtmSport2017AcronymProvider());
        ServiceLookup.add(new RestingEcgPlaceholderProvider());
        ServiceLookup.add(new GDTRestingEcgMeasurementProvider());
        ServiceLookup.add(new Sema2RestingEcgMeasurementProvider());
        // The formats come last, in the order reportFormats lists them.
        reportFormats().forEach(ServiceLookup::add);
    }

    /**
     * Joins the resting ECG to the main window (on the JavaFX thread, after 001's wiring joined): its report model and
     * review for stored recordings, its opener for work items; returns the home entry that starts a resting ECG.
     */
    public static ActivityAction join(Navigator navigator, RecordingWiring recordings) {
        RecgWiring wiring = new RecgWiring(navigator, recordings);
        return recordings.newRecordingEntry("RestingEcg", text("Home.RestingEcg"), ERecordingType.RestingECG, List.of(),
                wiring::acquire);
    }

    /** The report data of a stored resting ECG: its rhythm filtered as asked, its latest averages and measurements. */
    static IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        // Any data that is not a RestingEcgData ends in a ClassCastException. The rhythm is
        // wrapped in LazyFilteredSampleList2D with the requested filter, and the report gets a
        // clone of the recording, not the stored object.
        RestingEcgData ecg = (RestingEcgData) loaded;
        return new RestingEcgReportModel(ecg.getRecording().clone(), ecg.getLeadConfig(),
                new LazyFilteredSampleList2D(ecg.getRhythmSampleList(), ecg.getRecording(),
                        ecg.getDisplayedPowerlineFilter(), filter),
                ecg.getLatestAverageSampleList(), ecg.getLatestMeasurementSet());
    }

    /** Opens the acquisition of a resting ECG for the entered recording (with its visit and patient). */
    void acquire(Recording recording) {
        // Cancels any recording still running before the model is cleared for the new one.
        recorder.cancel();
        model.reset();
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        model.newRecordingProperty().set(true);
        // The powerline filter is taken from the amplifier's current setting at the start of each
        // acquisition.
        model.powerlineFilterProperty().set(DataDevices.getInstance().powerlineFilterProperty().get());
        // Drops the data of an earlier review; it stays null until the new recording is stored and
        // reviewed.
        data = null;
        navigator.navigate(new RecgAcquireView(navigator, this));
    }

    /** Stores the measured resting ECG; once stored it is shown for analysis. */
    private void store(RestingEcgData measured) {
        StoreRecordingTask task = recordings.store(measured);
        task.setOnSucceeded(e -> {
            // Goes back to home first, then opens the analysis of the stored recording.
            navigator.home();
            review(measured);
        });
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
    }

    /** Shows a stored resting ECG for analysis. */
    void review(RecordingData loaded) {
        data = (RestingEcgData) loaded;
        model.reset();
        model.fillModelWithRestingEcgData(data);
        navigator.navigate(new RecgAnalysisView(navigator, this));
    }

    /** Writes the edits of the shown resting ECG into its stored data and store. */
    void save() {
        // Writes the model into the same data object that review loaded, so saving needs a prior
        // review.
        Recording recording = model.fillRestingEcgDataWithModel(data).getRecording();
        try {
            // Patient, then visit, then the recording's edits; if a later step fails, the earlier
            // ones stay stored and the error is shown.
            ServiceLookup.lookup(IPatientService.class).storePatient(recording.getVisit().getPatient());
            ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
            recordings.saveEdits(recording, data);
            // Reloads the model from the written data so the screen shows what was saved.
            model.fillModelWithRestingEcgData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /** Measures the shown resting ECG again from the model's fiducial points and patient data. */
    void remeasure() {
        // Automatic interpretation is read once here, so toggling it during the run does not
        // change this task.
        RecgRemeasureTask task = new RecgRemeasureTask(model, model.automaticInterpretationEnabledProperty().get());
        task.setOnSucceeded(e -> remeasured(task));
        task.setOnFailed(e -> failed("Remeasure.Failed", task.getException()));
        // Rebinding to each new task's running state is what keeps the Remeasure action disabled
        // while that task runs.
        remeasuring.bind(task.runningProperty());
        Thread thread = new Thread(task, "Remeasure");
        // Daemon, so a remeasure still running does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Applies the result as 005's remeasure worker does (the averages with their markers, the measurements), and the
     * interpretation.
     */
    private void remeasured(RecgRemeasureTask task) {
        // Averages before measurements, so views that react to the new measurements already
        // convert their fiducial points with the new averages' rate.
        model.averageSampleDataProperty().set(task.getAverageData());
        model.measurementsProperty().set(task.getMeasurements());
        // Without a new interpretation the current ones stay as they are.
        if (task.getInterpretation() != null) {
            model.addInterpretation(task.getInterpretation());
        }
        // The remeasure answers the pending reinterpretation, so its reasons are cleared.
        model.getReinterpretationReasons().clear();
    }

    /** A manual PDF of the shown resting ECG, in a report format the user chooses. */
    void exportPdf() {
        recordings.exportPdf(new RestingEcgReportModelConverter().convert(model));
    }

    /** Exports the measurements of the shown resting ECG to a CSV file the user chooses. */
    void exportCsv(Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("Csv.Title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        Path folder = DataFolder.get().resolve("export");
        // mkdirs returns false when the folder exists already, which the isDirectory check covers;
        // if neither holds, the chooser keeps its default directory.
        chooser.setInitialDirectory(folder.toFile().mkdirs() || Files.isDirectory(folder) ? folder.toFile() : null);
        // The patient id (or ecg when it is null), an underscore, the recording start as digits
        // and .csv.
        chooser.setInitialFileName(Objects.toString(model.patientIdProperty().get(), "ecg") + "_"
                + DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(model.recordingStartTimeProperty().get())
                + ".csv");
        File file = chooser.showSaveDialog(owner);
        // A cancelled dialog returns null and nothing is written.
        if (file != null) {
            try {
                exportCsv(file.toPath());
            } catch (IOException e) {
                failed("Csv.Failed", e);
            }
        }
    }

    /**
     * Writes without a dialog, and IOException goes to the caller; the dialog path above ends
     * here.
     */
    void exportCsv(Path file) throws IOException {
        // The patient data is copied from the model into a new Patient for the exporter.
        new MeasurementCSVExporter(model.fillPatientDataWithModel(new Patient()), model.recordingStartTimeProperty().get(),
                model.leadconfigProperty().get(), model.measurementsProperty().get()).export(file);
    }

    /**
     * Null during acquisition and before the first review.
     */
    RestingEcgData getData() {
        return data;
    }

    private static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        // The text is the translated key plus the exception's localized message when there is one;
        // the dialog id is the key with Dialog appended.
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    static String text(String key, Object... args) {
        return I18N.translate(RecgWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        // The key serves both as the action's id and as the key of its translated text.
        return new ActivityAction(key, text(key), null, run);
    }
}
