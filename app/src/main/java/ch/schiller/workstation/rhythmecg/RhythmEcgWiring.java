/*
 * Drives a rhythm ECG from work item or home entry through recording, storing and review, all on
 * one RhythmEcgModel and one RhythmEcgDataController. acquire resets the model and opens the
 * recording screen. When the controller finishes, recorded frames the rhythm with start and end
 * events, stores it and, once the store task succeeds, calls review, which sets data. save,
 * createRestingEcg and getData work on that data, so review must have run first; acquire clears it
 * again.
 */
package ch.schiller.workstation.rhythmecg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.SampleList2DView;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.StartRecordEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.recg.RecgMeasureWorker;
import ch.schiller.recording.rhythmecg.RestingEcgCreator;
import ch.schiller.recording.rhythmecg.RhythmEcgDataController;
import ch.schiller.recording.rhythmecg.RhythmEcgModel;
import ch.schiller.recording.rhythmecg.interpretation.RhythmEcgPlaceholderProvider;
import ch.schiller.recording.rhythmecg.report.*;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the rhythm ECG (007_rhythmecg) to the program: its services (the 16 report formats, the placeholders), the
 * recording screen where {@link RhythmEcgDataController} listens to the amplifier through {@link DataDevices} until
 * it is stopped or reaches the chosen length, and the review of a stored rhythm ECG with its events, interpretation,
 * resting ECGs taken from it and PDFs. One model serves the rhythm ECG being recorded or reviewed.
 */
public final class RhythmEcgWiring {

    private static final Logger LOG = LoggerFactory.getLogger(RhythmEcgWiring.class);

    /** The lengths a rhythm ECG can be recorded for, in seconds; the first minute is the default. */
    static final List<Integer> DURATIONS = List.of(30, 60, 120, 300, 600, 1800);
    /** A resting ECG taken from a rhythm ECG lasts 10 s. */
    static final int RESTING_ECG_MS = 10_000;

    final RhythmEcgModel model = new RhythmEcgModel();
    final RhythmEcgDataController controller = new RhythmEcgDataController();
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The stored data of the rhythm ECG shown, which saving writes again. */
    private RestingRhythmEcgData data;

    RhythmEcgWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
        model.editRecordingEnabledProperty().set(true);
        // The default length is DURATIONS.get(1), 60 s, set as 60000 ms.
        controller.maxDurationProperty().set(DURATIONS.get(1) * 1000);
        controller.setOnFinished(this::recorded);
        // reportModel is static and needs no state; review loads into the shared model.
        recordings.addRecordingType(ERecordingType.RestingRhythm, RhythmEcgWiring::reportModel, this::review);
        // Without a Worklist service no opener is added; with one, a work item of this type opens
        // acquire.
        ServiceLookup.lookupOptional(Worklist.class).ifPresent(w -> w.addOpener(ERecordingType.RestingRhythm, this::acquire));
    }

    /** The rhythm ECG report formats, in the order they are offered. */
    static List<IReportFormat> reportFormats() {
        return List.of(new Report_RECG_SUMMARY_1PAGE(), new Report_RECG_RHYTHM_25MMS(), new Report_RECG_RHYTHM_12p5MMS(),
                new Report_RECG_RHYTHM_6p25MMS(), new Report_RECG_CONTINUOUS_25MMS(), new Report_RECG_CONTINUOUS_12p5MMS(),
                new Report_RECG_CONTINUOUS_6p25MMS(), new Report_RECG_CONTINUOUSx2_25MMS(),
                new Report_RECG_CONTINUOUSx2_12p5MMS(), new Report_RECG_CONTINUOUSx2_6p25MMS(),
                new Report_RECG_EVENTS_2x10S_25MMS_4EPP(), new Report_RECG_EVENTS_2x5S_25MMS_6EPP(),
                new Report_RECG_MANUAL_EVENTS_10S_25MMS_1EPP(), new Report_RECG_MANUAL_EVENTS_10S_50MMS_2PPE(),
                new Report_RECG_10S_RANGE_25MMS_1P(), new Report_RECG_10S_RANGE_50MMS_2P());
    }

    /** Registers the module's services: called by the start before the window opens. */
    public static void register() {
        ServiceLookup.add(new RhythmEcgPlaceholderProvider());
        reportFormats().forEach(ServiceLookup::add);
    }

    /**
     * Joins the rhythm ECG to the main window (on the JavaFX thread, after 001's wiring joined): its report model and
     * review for stored recordings, its opener for work items; returns the home entry that records a rhythm ECG.
     */
    public static ActivityAction join(Navigator navigator, RecordingWiring recordings) {
        RhythmEcgWiring wiring = new RhythmEcgWiring(navigator, recordings);
        // The entry's action is acquire of the wiring built here.
        return recordings.newRecordingEntry("RhythmEcg", text("Home.RhythmEcg"), ERecordingType.RestingRhythm, List.of(),
                wiring::acquire);
    }

    /** The report data of a stored rhythm ECG: its rhythm filtered as asked, its trends and latest events. */
    static IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        RestingRhythmEcgData rhythm = (RestingRhythmEcgData) loaded;
        // The recording is cloned for the report, and the rhythm is wrapped in a
        // LazyFilteredSampleList2D with the displayed powerline filter and the filter asked for.
        return new RhythmEcgReportModel(rhythm.getRecording().clone(), rhythm.getLeadConfig(),
                new LazyFilteredSampleList2D(rhythm.getRhythmSampleList(), rhythm.getRecording(),
                        rhythm.getDisplayedPowerlineFilter(), filter),
                rhythm.getTrendSampleLists(), rhythm.getLatestEventList());
    }

    /** Opens the recording screen of a rhythm ECG for the entered recording (with its visit and patient). */
    void acquire(Recording recording) {
        // A recording still running from an earlier screen is cancelled before the model is reset.
        controller.cancelRecording();
        model.reset();
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        model.newRecordingProperty().set(true);
        // The new recording takes the powerline filter the devices use at this moment.
        model.powerlineFilterProperty().set(DataDevices.getInstance().powerlineFilterProperty().get());
        // data is cleared so nothing from an earlier review stays attached while recording.
        data = null;
        navigator.navigate(new RhythmAcquireView(navigator, this));
    }

    /**
     * The controller stopped (by the user or at the chosen length): the rhythm goes into the model, framed by the
     * start and end events that give its length, and is stored; once stored it is shown for review.
     */
    private void recorded() {
        // The controller writes its samples and values into the model first; the events below are
        // built from them.
        controller.updateDataModel(model);
        IImmutableSampleList2D rhythm = model.rhythmSampleDataProperty().get();
        // Event lists are immutable: the latest list is cloned to a mutable one, extended, and
        // replaced by an immutable clone.
        IMutableEventList events = model.latestEventListProperty().get().cloneMutable();
        events.add(new StartRecordEvent(0, model.recordingStartTimeProperty().get(), ERecordingType.RestingRhythm,
                model.leadconfigProperty().get(), model.powerlineFilterProperty().get()));
        // The end event's time is the rhythm's length in ms, taken from its sample count: 30000
        // samples at 500 Hz give 60000.
        events.add(new EndRecordEvent((int) rhythm.getMetaData().getSamplingFrequency()
                .getMillisecondsForSamples(rhythm.getSampleCount())));
        model.latestEventListProperty().set(events.cloneImmutable());
        // The original list is set to the same list as the latest, so both start out equal for the
        // new recording.
        model.originalEventListProperty().set(model.latestEventListProperty().get());
        // The offset of the system zone at this moment, in seconds (3600 at UTC+1); a later
        // daylight-saving change does not alter it.
        model.timeZoneOffsetProperty().set(ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds());
        RestingRhythmEcgData recorded = model.fillRhythmEcgDataWithModel(new RestingRhythmEcgData());
        StoreRecordingTask task = recordings.store(recorded);
        // On success the navigator goes home first, and the stored data is then reviewed, which
        // sets data.
        task.setOnSucceeded(e -> {
            navigator.home();
            review(recorded);
        });
        // A failed store shows the task's exception; the model still holds the recording.
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
    }

    /** Shows a stored rhythm ECG for review, with lead II (or the only lead) in the rhythm pane. */
    void review(RecordingData loaded) {
        data = (RestingRhythmEcgData) loaded;
        model.reset();
        model.fillModelWithRhythmEcgData(data);
        List<ISignal> leads = model.leadconfigProperty().get().getSignals();
        // Index 1 is taken with two or more leads, index 0 with one, and null with none: 12 leads
        // give the second lead, and a single lead gives itself.
        model.rhythmLeadProperty().set(leads.isEmpty() ? null : leads.get(Math.min(1, leads.size() - 1)));
        navigator.navigate(new RhythmReviewView(navigator, this));
    }

    /** Adds a manual event with the text at the time (ms from the start) to the events shown. */
    void addEvent(int timestamp, String eventText) {
        // Replacing the list, rather than changing it, sets a new value on the property, which its
        // listeners see.
        IMutableEventList events = model.latestEventListProperty().get().cloneMutable();
        events.add(new StringEvent(EEventType.MANUAL, timestamp, eventText));
        model.latestEventListProperty().set(events.cloneImmutable());
    }

    /** Writes the edits (events, interpretation, recording data) of the shown rhythm ECG into its stored data. */
    void save() {
        // Edits go into data first; then patient, visit and the recording's edits are stored, and
        // the model is refilled from the written data.
        Recording recording = model.fillRhythmEcgDataWithModel(data).getRecording();
        try {
            ServiceLookup.lookup(IPatientService.class).storePatient(recording.getVisit().getPatient());
            ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
            recordings.saveEdits(recording, data);
            model.fillModelWithRhythmEcgData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /**
     * Takes a resting ECG from the stored rhythm: the 10 s from the offset (ms from the start), measured as a resting
     * ECG is, in the visit of the rhythm ECG; it is stored and then listed like any resting ECG. The consumer gets it
     * once stored.
     */
    void createRestingEcg(int offset, Consumer<RestingEcgData> stored) {
        // Works on the reviewed data, so review must have run; the consumer is called only when
        // the store task succeeds.
        RestingEcgData ecg = restingEcg(data, offset);
        StoreRecordingTask task = recordings.store(ecg);
        task.setOnSucceeded(e -> stored.accept(ecg));
        task.setOnFailed(e -> failed("RestingEcg.Failed", task.getException()));
    }

    static RestingEcgData restingEcg(RestingRhythmEcgData rhythm, int offset) {
        // The creator derives the resting ECG's recording from the rhythm's recording at the
        // offset, using a medium localized date-time format.
        Recording recording = new RestingEcgCreator(rhythm.getRecording(), offset,
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)).getRestingEcgRecording();
        RestingEcgData ecg = new RestingEcgData();
        ecg.setRecording(recording);
        ecg.setLeadConfig(rhythm.getLeadConfig());
        ecg.setDisplayedPowerlineFilter(rhythm.getDisplayedPowerlineFilter());
        SamplingFrequency rate = rhythm.getRhythmSampleList().getMetaData().getSamplingFrequency();
        // The 10 s window in samples: at 500 Hz an offset of 20000 ms starts at sample 10000 and
        // takes 5000 samples.
        ecg.setRhythmSampleList(new SampleList2DView(rhythm.getRhythmSampleList(),
                (int) rate.getSamplesForMilliseconds(offset), (int) rate.getSamplesForMilliseconds(RESTING_ECG_MS))
                .cloneReadOnly());
        // The ECG is measured as a resting ECG, and the results are written into the same data
        // before it is returned.
        RecgMeasureWorker worker = new RecgMeasureWorker(ecg, true);
        worker.doETMMeasuring();
        worker.applyResultToModel(ecg);
        return ecg;
    }

    /** A manual PDF of the shown rhythm ECG, in a report format the user chooses. */
    void exportPdf() {
        // A new converter is made for each export, from the current model.
        recordings.exportPdf(new RhythmEcgReportModelConverter().convert(model));
    }

    RestingRhythmEcgData getData() {
        return data;
    }

    static void inform(String key, Object... args) {
        // Waits until the dialog is closed; key plus Dialog names it.
        FTDialog dialog = new FTDialog(text("Title"), text(key, args), Alert.AlertType.INFORMATION, key + "Dialog");
        dialog.addButton(ButtonType.OK, "OkButton");
        dialog.showDialogAndWait();
    }

    private static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        // The exception's localized message is added on a second line when there is one.
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    static String text(String key, Object... args) {
        // Looks the key up among this class's translations with the arguments filled in;
        // RhythmAcquireView and RhythmReviewView use it too.
        return I18N.translate(RhythmEcgWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        return new ActivityAction(key, text(key), null, run);
    }
}
