/*
 * Runs the rescue review end to end on the JavaFX thread, starting from a station whose recordings
 * folder holds one rescue file. Before each test the recording and rescue wirings are registered
 * and joined to a Navigator in an off-screen Scene. The file is then opened from the Recordings
 * table with the Open action, as a user would. The tests read labels and tables by CSS id, change
 * thresholds and events, press Save, and check what the recording service, the settings file and
 * the recording file hold afterwards. The data folder, file, navigator and wiring fields are
 * rebuilt for every test, and the station is closed after it.
 */
package ch.schiller.workstation.rescue;

import static ch.schiller.workstation.Station.answer;
import static ch.schiller.workstation.Station.await;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.rescue.RescueTestData;
import ch.schiller.recording.rescue.report.Report_RESCUE_SUMMARY_1PAGE;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rescue review and reports through 006's classes as the start joins them, on a recording file found in the store. */
class RescueWiringTest {

    /**
     * The station's data folder; the settings file and the printed PDFs end up below it.
     */
    private Path data;
    /**
     * The rescue file written into the recordings folder; the second test checks that Save writes
     * back into this same path.
     */
    private Path file;
    private Navigator navigator;
    /**
     * The instance returned by RescueWiring.join; tests reach its model and converter directly to
     * edit and print what the review shows.
     */
    private RescueWiring wiring;

    /**
     * The toolkit is started once per class, because every node below is built and read through
     * Station.fx on the FX thread.
     */
    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    /** A station whose data folder holds the rescue recording file of {@link RescueTestData}. */
    @BeforeEach
    void station() throws Exception {
        data = Station.folder("rescue-station");
        // The file is written before the station is registered on the folder, and the setup later
        // opens row 0 of the Recordings table, so this file is the only stored recording.
        file = RescueTestData.writeFile(Files.createDirectories(data.resolve("recordings")));
        Station.register(data, Station.TESTER);
        // Both wirings register before any node exists; RescueWiring.join then takes the
        // recordings instance so the review can be opened from and saved to the recording store.
        RecordingWiring recordings = RecordingWiring.register();
        RescueWiring.register();
        navigator = fx(Navigator::new);
        // The scene is never shown, but giving the navigator a scene lets applyCss build control
        // skins, so lookup finds nodes by id.
        new Scene(navigator, 1200, 800);
        List<ActivityAction> home = new ArrayList<>();
        // Both joins run in one FX call; home collects the actions returned by recordings.join,
        // which the next step uses to reach the Recordings screen.
        wiring = fx(() -> {
            home.addAll(recordings.join(navigator));
            return RescueWiring.join(navigator, recordings);
        });
        // open it from the stored recordings, as a user does
        fx(() -> {
            // Handling the Recordings action with a null event shows the table, and selecting row
            // 0 picks the single stored recording so that Open is enabled.
            home.stream().filter(a -> a.getKey().equals("Recordings")).findFirst().orElseThrow().handle(null);
            ((TableView<?>) lookup("#RecordingTable")).getSelectionModel().select(0);
            return null;
        });
        press("Open");
        // Opening completes after the FX call returns, so the setup polls until the navigator
        // switches to the rescue review.
        await(() -> navigator.currentViewProperty().get() instanceof RescueReviewView);
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            // The navigator is sent home before the station closes, so the review view is left
            // before the services go away.
            navigator.home();
            return null;
        });
        Station.close();
    }

    @Test
    void theReviewShowsTheCprStatisticsByTheThresholdsAndEventsAndSavesTheirEdits() throws Exception {
        // 2:40 of compressions within 175 s of resuscitation gives 160 / 175 = 91.4 %.
        assertEquals("2:40  91.4 %", text("#StatsCompression"), "of the 175 s of resuscitation");
        // The three quality buckets add up to the compression time: 1:10 + 1:00 + 0:30 = 2:40.
        assertEquals(List.of("1:10", "1:00", "0:30", "1", "1"), List.of(text("#StatsAdequate"), text("#StatsInaccurate"),
                text("#StatsBad"), text("#StatsShocksAdvised"), text("#StatsShocksDelivered")));
        assertEquals(3, (int) fx(() -> ((TableView<?>) lookup("#CycleTable")).getItems().size()));
        assertTrue(fx(() -> lookup("#ImpedanceStrip") != null && lookup("#Trend_0_200") != null));
        // Fifteen increments take the higher rate to 135 /min, so compressions that counted as too
        // fast before now count as adequate, raising adequate from 1:10 to 1:40; the change is
        // written to settings/rescue.xml without pressing Save.
        fx(() -> {
            ((Spinner<?>) lookup("#HigherRate")).getValueFactory().increment(15);
            return null;
        });
        assertEquals("1:40", text("#StatsAdequate"), "with 135 /min the fast compressions are adequate");
        assertTrue(Files.readString(data.resolve("settings/rescue.xml")).contains("<higherCcRate>135</higherCcRate>"));

        @SuppressWarnings("unchecked")
        TableView<Event> events = fx(() -> (TableView<Event>) lookup("#EventTable"));
        int listed = fx(() -> events.getItems().size());
        // The delete button opens a dialog, so this call passes false and the dialog is confirmed
        // separately through answer below.
        fx(() -> {
            events.getSelectionModel().select(events.getItems().stream().filter(e -> e.getEventType() == EEventType.RESUSCITATION_START)
                    .findFirst().orElseThrow());
            ((Button) lookup("#EventDeleteButton")).fire();
            return null;
        }, false);
        answer("EventDeleteDialog", pane -> { });
        // Deleting the resuscitation start also removes its end event, so the table shrinks by
        // two.
        assertEquals(listed - 2, (int) fx(() -> events.getItems().size()), "the end of the resuscitation goes with it");
        // With the start gone, the same 2:40 is measured against the whole 3.5 minutes: 160 / 210
        // = 76.2 %.
        assertEquals("2:40  76.2 %", text("#StatsCompression"), "of the whole 3.5 minutes");
        press("Save");
        // The store holds one recording, which is reloaded from scratch to see what Save wrote.
        Recording stored = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        RescueData reloaded = (RescueData) new RecordingLoader(EValidationStrength.Weak, EnumSet.of(ERecordingType.Rescue),
                stored).load();
        // Save keeps the recorded event list unchanged and writes the deletion only into the
        // latest event list.
        assertEquals(1, reloaded.getEventList().getEvents(EEventType.RESUSCITATION_START).size(), "the recorded events stay");
        assertEquals(List.of(), reloaded.getLatestEventList().getEvents(EEventType.RESUSCITATION_START));
        assertFalse(fx(() -> wiring.model.dirtyBinding().get()));
    }

    @Test
    void theStoredRecordingOpenedFromDiskKeepsItsFileWhenSaved() throws Exception {
        // The file is loaded straight from disk, not through the store, and then handed to the
        // open review.
        RescueData fromDisk = new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class);
        fx(() -> {
            wiring.review(fromDisk);
            // Raising the lower depth threshold to 53 mm makes 52 mm compressions count as bad, so
            // bad time grows to 2:00; removing the MANUAL event edits the latest list through a
            // mutable clone.
            wiring.model.lowerDepthThresholdProperty().set(53);
            IMutableEventList edited = wiring.model.latestEventListProperty().get().cloneMutable();
            edited.remove(edited.getSingleEvent(EEventType.MANUAL));
            wiring.model.latestEventListProperty().set(edited.cloneImmutable());
            return null;
        });
        assertEquals("2:00", text("#StatsBad"), "52 mm is too shallow now");
        press("Save");
        // Saving data that came from the file must neither add a recording nor create a second
        // file, and the removed MANUAL event must be gone from the file itself.
        assertEquals(1, ServiceLookup.lookup(IRecordingService.class).getAllRecordings().size());
        assertEquals(List.of(file), Files.list(data.resolve("recordings")).toList());
        assertEquals(List.of(), new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class)
                .getLatestEventList().getEvents(EEventType.MANUAL));
    }

    @Test
    void theRescueFormatsAreJoinedAndPrintTheStoredAndTheReviewedRecording() throws Exception {
        // Rescue wiring registration brings 17 report formats that accept rescue recordings.
        assertEquals(17, ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> f.supportsRecordingType(ERecordingType.Rescue)).count());
        RescueData stored = wiring.getData();
        ReportConfig config = configOf("RESCUE_SUMMARY_1PAGE");
        Path pdf = data.resolve("summary.pdf");
        // The stored data is printed through the wiring's report model without filtering, and the
        // PDF title must equal the format's display name.
        assertTrue(new PdfGenerator().create(pdf, stored.getRecording(), wiring.reportModel(stored, EApplicableFilter.OFF), config));
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertEquals(new Report_RESCUE_SUMMARY_1PAGE().getDisplayName(Locale.getDefault()),
                    document.getDocumentInformation().getTitle());
        }
        // the PDF of the review prints the model as shown, here the CPR page
        assertTrue(new PdfGenerator().create(data.resolve("review.pdf"), stored.getRecording(),
                fx(() -> wiring.converter.convert(wiring.model)), configOf("RESCUE_CPR_1PAGE")));
    }

    /**
     * A generic report config that differs from the default only in its format key.
     */
    private static ReportConfig configOf(String key) {
        ReportConfig config = new ReportConfig(new GenericReportConfig());
        config.setReportFormatKey(key);
        return config;
    }

    /** The node with the id in the current view, its skins created. */
    private Node lookup(String id) {
        navigator.applyCss();
        return navigator.lookup(id);
    }

    private String text(String id) throws Exception {
        // Fails with ClassCastException if the id belongs to something other than a Label.
        return fx(() -> ((Label) lookup(id)).getText());
    }

    private void press(String key) throws Exception {
        fx(() -> {
            // Fails if the current view has no action with this key or if it is disabled, so a
            // test cannot silently press an action that would do nothing.
            ActivityAction action = navigator.currentViewProperty().get().getActions().stream()
                    .filter(a -> key.equals(a.getKey())).findFirst().orElseThrow();
            assertFalse(action.isDisabled(), key + " is disabled");
            action.handle(null);
            return null;
        });
    }
}
