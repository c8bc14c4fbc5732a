/*
 * Runs the rhythm ECG workflow on the JavaFX thread against a fresh station. Before each test the
 * recording and rhythm wirings are registered and joined to a Navigator in an off-screen Scene. A
 * test enters a patient, starts recording, and feeds synthetic 12-lead wave blocks plus a heart
 * rate value each second into DataDevices through play. It then stops the recording and checks the
 * stored data, the review, the interpretation editor, a resting ECG cut from the rhythm, and every
 * report format. The played counter carries over between play calls within one test so the signal
 * continues where it left off. recorded bundles the acquire, start, play and stop sequence and
 * waits for the review view.
 */
package ch.schiller.workstation.rhythmecg;

import static ch.schiller.workstation.Station.answer;
import static ch.schiller.workstation.Station.await;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.ui.acquire.BloodPressureLabel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rhythm ECG through 007's classes as the start joins them. */
class RhythmEcgWiringTest {

    /**
     * The column order of each wave block; play writes lead i from row i of ECG.
     */
    private static final List<ISignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
            EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2,
            EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6);
    /**
     * At 500 Hz one second is 500 samples, the size of each wave block play sends.
     */
    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), LEADS);
    /**
     * One numeric heart rate channel at 1 Hz, so play sends one value per second.
     */
    private static final SignalMetaData2D HR = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
            EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1), List.of(ENumericSignal.HR));
    /**
     * Indexed as ECG[lead][second * 500 + n] for seconds 0 to 39, so play repeats the signal after
     * 40 s.
     */
    private static final int[][] ECG = SyntheticEcg.generate(500, 40, 75);

    private Path data;
    private Navigator navigator;
    private RhythmEcgWiring wiring;
    /**
     * Seconds already sent in this test; JUnit creates a new instance per test, so each test
     * starts at 0.
     */
    private int played;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    @BeforeEach
    void station() throws Exception {
        // A new station for every test, so the record store starts empty and get(0) below is the
        // recording the test made.
        data = Station.open("rhythm-station");
        RecordingWiring recordings = RecordingWiring.register();
        RhythmEcgWiring.register();
        navigator = fx(Navigator::new);
        new Scene(navigator, 1200, 800);
        wiring = fx(() -> {
            recordings.join(navigator);
            // The rhythm wiring is constructed directly with the navigator and the recordings
            // wiring joined just before it.
            return new RhythmEcgWiring(navigator, recordings);
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            navigator.home();
            return null;
        });
        Station.close();
    }

    /** Plays the next seconds of the 75 bpm ECG as the amplifier does (wave blocks, a heart rate each second). */
    private void play(int seconds) throws Exception {
        // Each second sends one 500-sample wave block and one heart rate of 75, so play(12) yields
        // 6000 ECG samples and 12 trend samples, the counts the first test expects.
        for (int s = 0; s < seconds; s++, played++) {
            MutableSampleArray2D wave = MutableSampleArray2D.createFilledArray(META, 500);
            for (int lead = 0; lead < LEADS.size(); lead++) {
                for (int n = 0; n < 500; n++) {
                    // played % 40 wraps the index, so the 41st second reuses the samples of the
                    // first.
                    wave.setValue(n, lead, ECG[lead][(played % 40) * 500 + n]);
                }
            }
            DataDevices.getInstance().sampleDataAdded(new ChannelMetaData("ecg", EDataType.WAVEDATA, META, 20), wave);
            MutableSampleArray2D hr = MutableSampleArray2D.createFilledArray(HR, 1);
            hr.setValue(0, 0, 75);
            DataDevices.getInstance().sampleDataAdded(new ChannelMetaData("hr", EDataType.NUMERIC, HR, 1), hr);
            // An empty FX call after each second lets the FX work queued by the blocks run before
            // the next second is sent, so duration and stop checks see every second.
            fx(() -> null);
        }
    }

    private void press(String key) throws Exception {
        fx(() -> {
            ActivityAction action = navigator.currentViewProperty().get().getActions().stream()
                    .filter(a -> key.equals(a.getKey())).findFirst().orElseThrow();
            assertFalse(action.isDisabled(), key + " is disabled");
            action.handle(null);
            return null;
        });
    }

    /** The node of the shown screen, its controls' skins created. */
    private Node lookup(String selector) {
        navigator.applyCss();
        return navigator.lookup(selector);
    }

    private boolean disabled(String key) throws Exception {
        // Fails if the current view has no action with this key.
        return fx(() -> navigator.currentViewProperty().get().getActions().stream().filter(a -> key.equals(a.getKey()))
                .findFirst().orElseThrow().isDisabled());
    }

    /**
     * A RestingRhythm recording under a new visit of patient P-12, linked both ways through
     * addVisit and addRecording; the tests read the patient id back from the stored recording.
     */
    private static Recording entered() {
        Patient patient = new Patient();
        patient.setPatientId("P-12");
        patient.setLastname("Muster");
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingRhythm);
        visit.addRecording(recording);
        return recording;
    }

    /** Records a rhythm ECG of the given seconds from the start, as a user does, and returns the stored data. */
    private RestingRhythmEcgData recorded(int seconds) throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        assertInstanceOf(RhythmAcquireView.class, fx(() -> navigator.currentViewProperty().get()));
        press("StartRhythm");
        play(seconds);
        press("StopRhythmAction");
        await(() -> navigator.currentViewProperty().get() instanceof RhythmReviewView);
        return wiring.getData();
    }

    @Test
    void recordsTheRhythmUntilStoppedAndStoresIt() throws Exception {
        RestingRhythmEcgData stored = recorded(12);
        // 12 s at 500 Hz gives 6000 rhythm samples, 12 heart rate trend samples, and END_RECORD at
        // 12000 ms, matching the recording's 12 s between start and end.
        assertEquals(6000, stored.getRhythmSampleList().getSampleCount());
        assertEquals(12, stored.getTrendSampleLists().get(0).getSampleCount());
        assertEquals(12000, stored.getEventList().getSingleEvent(EEventType.END_RECORD).getTimestamp());
        assertEquals(Duration.ofSeconds(12), Duration.between(stored.getRecording().getStartTime(),
                stored.getRecording().getEndTime()));
        Recording listed = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        assertEquals(List.of(ERecordingType.RestingRhythm, "P-12"),
                List.of(listed.getRecordingType(), listed.getVisit().getPatient().getPatientId()));
        // The VEBR rate stays null because arrhythmia detection is not licensed on this station.
        assertNull(wiring.controller.vebrPerMinuteProperty().get(), "arrhythmia detection stays behind the licence");
    }

    @Test
    void stopWaitsForTheMinimumAndTheChosenLengthStopsByItself() throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            // The maximum is given in milliseconds; DURATIONS.get(0) is the 30 s that the later
            // assertion expects the recording to stop at.
            wiring.controller.maxDurationProperty().set(RhythmEcgWiring.DURATIONS.get(0) * 1000);
            return null;
        });
        press("StartRhythm");
        play(9);
        assertTrue(disabled("StopRhythmAction"), "shorter than the minimum of 10 s");
        // Cancel resets the duration to 0 and enables Start again without storing anything, which
        // is why only one recording is stored at the end.
        press("CancelRhythmAction");
        assertEquals(0, (int) fx(() -> wiring.controller.durationProperty().get()));
        assertTrue(disabled("StopRhythmAction") && !disabled("StartRhythm"));
        press("StartRhythm");
        play(10);
        assertFalse(disabled("StopRhythmAction"));
        // After 10 s of the second run the duration label shows 10000 ms and Stop is enabled.
        assertEquals(10000, (int) fx(() -> ((BloodPressureLabel) lookup(".bloodpressure-field")).durationProperty().get()));
        // Playing 25 more seconds would reach 35 s, but acquisition stops by itself at 30 s,
        // giving 30 * 500 = 15000 samples.
        play(25);
        await(() -> navigator.currentViewProperty().get() instanceof RhythmReviewView);
        assertEquals(30 * 500, wiring.getData().getRhythmSampleList().getSampleCount(), "stopped at the chosen 30 s");
        assertEquals(1, ServiceLookup.lookup(IRecordingService.class).getAllRecordings().size());
    }

    @Test
    void reviewFiltersEventsAndKeepsManualEventEditsAsRevisions() throws Exception {
        recorded(12);
        TableView<?> table = fx(() -> (TableView<?>) lookup("#EventTable"));
        fx(() -> {
            // The manual event is added at 4000 ms; the table lists only it because recording
            // start and end are never listed.
            wiring.addEvent(4000, "chest pain");
            return null;
        });
        assertEquals(1, (int) fx(() -> table.getItems().size()), "start and end of the recording are not listed");
        fx(() -> {
            table.getSelectionModel().select(0);
            ((Button) lookup("#EventEditButton")).fire();
            return null;
        }, false);
        // The edit dialog's description field is changed, and the change lands in the latest event
        // list's MANUAL event.
        answer("EventEditDialog", pane -> ((TextField) pane.lookup("#EventDescriptionField")).setText("dizzy"));
        assertEquals("dizzy", fx(() -> ((StringEvent) wiring.model.latestEventListProperty()
                .get().getSingleEvent(EEventType.MANUAL)).getText()));
        fx(() -> {
            // Deselecting MANUAL hides the event in the table while the model keeps it, so Save
            // still stores it.
            wiring.model.getSelectedEventTypes().remove(EEventType.MANUAL);
            return null;
        });
        assertEquals(0, (int) fx(() -> table.getItems().size()), "manual events filtered out");
        press("Save");
        RestingRhythmEcgData reloaded = (RestingRhythmEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.RestingRhythm),
                ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0)).load();
        // Saved edits go only into the latest event list, at the 4000 ms they were added; the
        // recorded list has no manual event.
        assertNull(reloaded.getEventList().getSingleEvent(EEventType.MANUAL), "the recorded events stay as they were");
        assertEquals(4000, reloaded.getLatestEventList().getSingleEvent(EEventType.MANUAL).getTimestamp());
        // MANUAL is selected again so the event is listed as row 0 and can be deleted; the
        // deletion is left unsaved, so the model stays dirty.
        fx(() -> {
            wiring.model.getSelectedEventTypes().add(EEventType.MANUAL);
            table.getSelectionModel().select(0);
            ((Button) lookup("#EventDeleteButton")).fire();
            return null;
        }, false);
        answer("EventDeleteDialog", pane -> { });
        assertEquals(0, (int) fx(() -> table.getItems().size()));
        assertTrue(fx(() -> wiring.model.dirtyBinding().get()));
    }

    @Test
    void theEditorFillsInTheTestDuration() throws Exception {
        recorded(12);
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<IPlaceholder> placeholders = (ComboBox<IPlaceholder>) lookup("#Placeholders");
            // Choosing the TestDuration placeholder inserts the recording length into the
            // interpretation, 00:12 for this 12 s recording.
            placeholders.setValue(placeholders.getItems().stream().filter(p -> p.getId().equals("TestDuration"))
                    .findFirst().orElseThrow());
            return null;
        });
        assertTrue(fx(() -> wiring.model.latestInterpretationProperty().get().getDocument().getPlainText())
                .contains("00:12"));
    }

    @Test
    void theRestingEcgIsTenSecondsOfTheRhythmMeasuredInTheSameVisit() throws Exception {
        RestingRhythmEcgData rhythm = recorded(15);
        CompletableFuture<RestingEcgData> stored = new CompletableFuture<>();
        fx(() -> {
            // The resting ECG is cut from 3000 ms into the rhythm and delivered asynchronously
            // through the callback; the test waits at most 20 s for it.
            wiring.createRestingEcg(3000, stored::complete);
            return null;
        });
        RestingEcgData ecg = stored.get(20, TimeUnit.SECONDS);
        Recording resting = ecg.getRecording();
        // The resting ECG is stored as a child of the rhythm recording in the same visit, starting
        // 3 s after it.
        assertEquals(List.of(ERecordingType.RestingECG, rhythm.getRecording().getId(), rhythm.getRecording().getVisit().getId()),
                List.of(resting.getRecordingType(), resting.getParentId(), resting.getVisit().getId()));
        assertEquals(rhythm.getRecording().getStartTime().plusSeconds(3), resting.getStartTime());
        // 10 s at 500 Hz is 5000 samples; sample 123 of the cut equals rhythm sample 1500 + 123,
        // because 3 s is 1500 samples.
        assertEquals(5000, ecg.getRhythmSampleList().getSampleCount());
        assertEquals(rhythm.getRhythmSampleList().getValue(1500 + 123, 1), ecg.getRhythmSampleList().getValue(123, 1));
        // The measured heart rate must match the 75 bpm that play sends, within 1.
        assertEquals(75, ecg.getLatestMeasurementSet().get(ECalculatedSignal.ETM_HR).getValue(), 1);
        assertTrue(resting.getInterpretations().get(0).getDocument().getPlainText().startsWith("Resting ECG taken from"));
        Recording listed = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().stream()
                .filter(r -> r.getRecordingType() == ERecordingType.RestingECG).findFirst().orElseThrow();
        assertEquals(5000, ((RestingEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.RestingECG), listed).load()).getRhythmSampleList().getSampleCount());
    }

    @Test
    void eachReportFormatPrintsTheRhythm() throws Exception {
        RestingRhythmEcgData stored = recorded(25);
        fx(() -> {
            // A manual event at 5000 ms is added and saved, so the event-based format has
            // something to print.
            wiring.addEvent(5000, "palpitations");
            wiring.save();
            return null;
        });
        // Expected page counts for three formats only; every other format is compared with its own
        // page count, so for it only the title is checked.
        Map<String, Integer> pages = Map.of("RECG_RHYTHM_25MMS", 3, "RECG_CONTINUOUS_25MMS", 1,
                "RECG_MANUAL_EVENTS_10S_50MMS_2PPE", 2);
        // Registration brings 16 formats that accept rhythm recordings; the loop then prints each
        // one returned by RhythmEcgWiring.reportFormats with the 40 Hz low-pass filter.
        assertEquals(16, ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> f.supportsRecordingType(ERecordingType.RestingRhythm)).count());
        for (IReportFormat format : RhythmEcgWiring.reportFormats()) {
            ReportConfig config = new ReportConfig(new GenericReportConfig());
            config.setReportFormatKey(format.getKey());
            Path pdf = data.resolve(format.getKey() + ".pdf");
            assertTrue(new PdfGenerator().create(pdf, stored.getRecording(),
                    RhythmEcgWiring.reportModel(stored, EApplicableFilter.LOWPASS_40HZ), config));
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                assertEquals(format.getDisplayName(Locale.getDefault()), document.getDocumentInformation().getTitle());
                assertEquals(pages.getOrDefault(format.getKey(), document.getNumberOfPages()), document.getNumberOfPages(),
                        format.getKey());
            }
        }
    }
}
