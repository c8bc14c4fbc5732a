/*
 * Connects SA-ECG recording to the navigator and the shared recording services, holding the one
 * SaEcgModel and SaEcgDataController both views use. Control runs acquire, which resets and fills
 * the model and opens the acquisition view. When the controller finishes, recorded stores the
 * result and then calls review. review loads stored data into the model and opens the analysis
 * view, from which save and exportPdf work on that model. The data field holds the stored
 * SaEcgData being reviewed and is null from acquire until a stored recording is reviewed.
 */
package ch.schiller.workstation.saecg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgConfig;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.saecg.SaEcgDataController;
import ch.schiller.recording.saecg.SaEcgModel;
import ch.schiller.recording.saecg.analyze.SaEcgAcronymProvider;
import ch.schiller.recording.saecg.interpretation.SaEcgPlaceholderProvider;
import ch.schiller.recording.saecg.report.Report_SAECG_SUMMARY_1PAGE;
import ch.schiller.recording.saecg.report.SaEcgReportModel;
import ch.schiller.recording.saecg.report.SaEcgReportModelConverter;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the SA-ECG (008_saecg) to the program: its services (the summary report, the acronym and placeholder
 * providers), the acquisition screen where {@link SaEcgDataController} averages the X, Y and Z beats the amplifier
 * sends, and the analysis of a new or stored SA-ECG with saving and PDF. One model serves the SA-ECG being recorded or
 * reviewed.
 */
public final class SaEcgWiring {

    private static final Logger LOG = LoggerFactory.getLogger(SaEcgWiring.class);

    /**
     * Package-private so the two views read them directly; there is one of each per wiring
     * instance.
     */
    final SaEcgModel model = new SaEcgModel();
    final SaEcgDataController controller = new SaEcgDataController(SaEcgConfig::new);
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The stored data of the SA-ECG shown, which saving writes again. */
    private SaEcgData data;

    SaEcgWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
        // Editing is enabled once here and never turned off in this class.
        model.editRecordingEnabledProperty().set(true);
        // Called whenever the controller reports the end of a recording.
        controller.setOnFinished(this::recorded);
        // Stored SaECG recordings get their report model from reportModel and open through review.
        recordings.addRecordingType(ERecordingType.SaECG, SaEcgWiring::reportModel, this::review);
        // The worklist opener is added only when a Worklist service is registered; otherwise an
        // SA-ECG starts only from the home entry.
        ServiceLookup.lookupOptional(Worklist.class).ifPresent(w -> w.addOpener(ERecordingType.SaECG, this::acquire));
    }

    /** Registers the module's services: called by the start before the window opens. */
    public static void register() {
        ServiceLookup.add(new SaEcgAcronymProvider());
        ServiceLookup.add(new SaEcgPlaceholderProvider());
        ServiceLookup.add(new Report_SAECG_SUMMARY_1PAGE());
    }

    /**
     * Joins the SA-ECG to the main window (on the JavaFX thread, after 001's wiring joined); returns the home entry
     * that starts an SA-ECG.
     */
    public static ActivityAction join(Navigator navigator, RecordingWiring recordings) {
        SaEcgWiring wiring = new SaEcgWiring(navigator, recordings);
        return recordings.newRecordingEntry("SaEcg", text("Home.SaEcg"), ERecordingType.SaECG, List.of(), wiring::acquire);
    }

    /** The report data of a stored SA-ECG; its averages are never filtered for display. */
    static IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        // The cast requires an SaECG recording to load as SaEcgData; any other type throws
        // ClassCastException.
        return new SaEcgReportModel((SaEcgData) loaded);
    }

    /** Opens the acquisition of an SA-ECG for the entered recording (with its visit and patient). */
    void acquire(Recording recording) {
        // A running recording is cancelled and the model reset before the new patient, visit and
        // recording are filled in, so nothing of an earlier SA-ECG carries over.
        controller.cancelRecording();
        model.reset();
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        // Marks the model as a new recording; data is cleared because nothing is stored yet.
        model.newRecordingProperty().set(true);
        data = null;
        navigator.navigate(new SaEcgAcquireView(navigator, this));
    }

    /** The recording ended (complete or stopped): its result is stored and then shown for analysis. */
    private void recorded() {
        // Without an average, no beat was averaged: an error is shown and nothing is stored.
        if (controller.getDataModel().averageProperty().get() == null) {
            failed("Acquire.NoBeats", null);
            return;
        }
        // The controller's result goes into the model first, so a fresh SaEcgData filled from the
        // model carries it.
        controller.updateDataModel(model);
        SaEcgData measured = model.fillSaEcgDataWithModel(new SaEcgData());
        StoreRecordingTask task = recordings.store(measured);
        // Only after the store succeeds does the screen go home and then to review, which sets
        // data to the stored object that later saves write.
        task.setOnSucceeded(e -> {
            navigator.home();
            review(measured);
        });
        // On failure only the error is shown; the screen stays where it was.
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
    }

    /** Shows a stored SA-ECG for analysis. */
    void review(RecordingData loaded) {
        data = (SaEcgData) loaded;
        model.reset();
        model.fillModelWithSaEcgData(data);
        navigator.navigate(new SaEcgAnalysisView(navigator, this));
    }

    /** Writes the edits of the shown SA-ECG (patient data, interpretation) into its stored data and store. */
    void save() {
        // The model's edits are written into the stored data; the patient, then the visit, then
        // the recording are stored in that order.
        Recording recording = model.fillSaEcgDataWithModel(data).getRecording();
        try {
            ServiceLookup.lookup(IPatientService.class).storePatient(recording.getVisit().getPatient());
            ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
            recordings.saveEdits(recording, data);
            // Reloads the model from what was just written, so it mirrors the saved state.
            model.fillModelWithSaEcgData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /** A manual PDF of the shown SA-ECG. */
    void exportPdf() {
        // Built from the model, not the stored data, so unsaved edits appear in the PDF.
        recordings.exportPdf(new SaEcgReportModelConverter().convert(model));
    }

    SaEcgData getData() {
        return data;
    }

    /**
     * The translated message is logged with the exception; the dialog adds the exception's message
     * when there is one, and its id is the key plus "Dialog", e.g. "Save.FailedDialog".
     */
    private static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    static String text(String key) {
        // Keys are resolved against this class, so both views share its texts.
        return I18N.translate(SaEcgWiring.class, key);
    }

    static ActivityAction action(String key, Runnable run) {
        // The key is the action id and its translation the label.
        return new ActivityAction(key, text(key), null, run);
    }
}
