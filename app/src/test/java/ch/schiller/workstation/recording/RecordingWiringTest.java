/*
 * Exercises recording entry, GDT patient lookup, the recording list, EMR upload and PDF printing
 * on a station registered in a fresh folder for each test. wiring saves RecordingSettings with the
 * chosen EMR integration before registering RecordingWiring, so the registration picks it up.
 * Tests build views on the JavaFX thread through fx, drive them by calling their methods or firing
 * their buttons, and use await to poll for the files, stored states and views that background work
 * produces. addPdfGenerator replaces real PDF output with a file holding the last name, gated by a
 * latch, and recordingData gives every test the same resting ECG with an empty RestingEcgData.
 */
package ch.schiller.workstation.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.model.PreviousPatientInfoModel;
import ch.schiller.recording.ui.EMandatoryRecordingField;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.Station;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Entering, listing, sending and printing recordings through 001's classes as the start joins them. */
class RecordingWiringTest {

    private Path data;
    private LocalStore store;
    private XMLSettingsService settings;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    @BeforeEach
    void station() throws IOException {
        data = Station.folder("station");
        // The device function returns no devices, so no data source is attached in these tests.
        store = Station.register(data, device -> Stream.empty());
        settings = ServiceLookup.lookup(XMLSettingsService.class);
    }

    @AfterEach
    void close() {
        Station.close();
    }

    private RecordingWiring wiring(EEmrIntegration emr) {
        // The settings are saved before register, because register reads RecordingSettings from
        // the settings service.
        RecordingSettings recording = new RecordingSettings();
        recording.emrIntegration = emr;
        settings.save(RecordingSettings.NAME, recording);
        return RecordingWiring.register();
    }

    @Test
    void entryChecksTheMandatoryFieldsAndHandsOnTheRecording() throws Exception {
        List<Recording> started = new ArrayList<>();
        // Only the last name is mandatory here, and the consumer collects the recording that
        // proceed hands on.
        PatientEntryView entry = fx(() -> new PatientEntryView(new Navigator(), wiring(EEmrIntegration.None), "ECG",
                ERecordingType.RestingECG, List.of(EMandatoryRecordingField.Lastname), started::add));
        fx(() -> {
            // getContent builds the view, which has to happen before its model is filled and
            // proceed is called.
            entry.getContent();
            entry.getModel().lastnameProperty().set("Muster");
            // The weight is passed on to the patient unchanged, 60000 in, 60000 out.
            entry.getModel().recordingWeightProperty().set(60000);
            entry.proceed();
            return null;
        });
        Recording recording = started.get(0);
        assertEquals(ERecordingType.RestingECG, recording.getRecordingType());
        assertEquals(List.of("Muster", 60000), List.of(recording.getVisit().getPatient().getLastname(),
                recording.getVisit().getPatient().getWeight()));
        // proceed also remembers the entered patient as the previous patient.
        assertEquals("Muster", PreviousPatientInfoModel.getInstance().getPreviousPatient().getLastname());
    }

    @Test
    void gdtLookupFillsThePatientFromThe6301Answer() throws Exception {
        RecordingWiring wiring = wiring(EEmrIntegration.GDT);
        Navigator navigator = fx(Navigator::new);
        PatientEntryView entry = fx(() -> new PatientEntryView(navigator, wiring, "ECG", ERecordingType.RestingECG,
                List.of(), r -> { }));
        fx(() -> {
            navigator.navigate(entry);
            // A scene and a CSS pass are needed before lookup can find the lookup button.
            new Scene(navigator).getRoot().applyCss();
            entry.getModel().patientIdProperty().set("P-42");
            ((Button) navigator.lookup("#PatientIdLookupButton")).fire();
            return null;
        });
        Path pdq = data.resolve("gdt/pdq");
        // Pressing the button writes the request file into the pdq folder in the background, so
        // the test polls for it.
        await(() -> Files.exists(pdq.resolve("EMR1ECG1.GDT")));
        GDT6301 answer = new GDT6301("ECG1", "EMR1", "P-42", "Muster", "Anna", LocalDate.of(1960, 2, 29),
                EGDTGender.Female, null, null, null, null);
        // The answer is written elsewhere and then moved into pdq, so the lookup only ever sees
        // the complete file; the answer's name swaps the sender and receiver IDs of the request.
        Files.move(Files.writeString(data.resolve("answer"), answer.convertToString(Map.of()), Charset.forName("Cp437")),
                pdq.resolve("ECG1EMR1.GDT"));
        // The patient is filled in asynchronously once the answer file has been read.
        await(() -> "Muster".equals(entry.getModel().lastnameProperty().get()));
        assertEquals(LocalDate.of(1960, 2, 29), fx(() -> entry.getModel().dateOfBirthProperty().get()));
    }

    @Test
    void listOpensAndDeletesStoredRecordingsAndOpensFiles() throws Exception {
        RecordingWiring wiring = wiring(EEmrIntegration.None);
        RecordingData stored = recordingData();
        // Stored directly in the local store, so the list shows it without going through entry.
        store.storeRecording(stored.getRecording(), stored);
        Navigator navigator = fx(Navigator::new);
        fx(() -> wiring.join(navigator));
        RecordingListView list = fx(() -> new RecordingListView(navigator, wiring));
        fx(() -> {
            navigator.navigate(list);
            list.getTable().getSelectionModel().select(0);
            list.open();
            return null;
        });
        await(() -> navigator.currentViewProperty().get() instanceof RecordingView);
        // The opened view's model carries the stored patient's ID.
        assertEquals("P-7", ((RecordingView) navigator.currentViewProperty().get()).getModel().patientIdProperty().get());

        Path file = data.resolve("copy.sema3");
        // A second copy is written as a SEMA3 file outside the store to check opening from a file.
        new SemaFileWriter().storeFile(file, recordingData());
        fx(() -> {
            navigator.back();
            list.openFile(file.toFile());
            return null;
        });
        assertInstanceOf(RecordingView.class, navigator.currentViewProperty().get());

        // The stored SEMA3 file's path is taken before deleting, since its record is gone
        // afterwards.
        Path sema = store.getStorageManager().getLocalStoragePath(
                stored.getRecording().getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
        fx(() -> {
            navigator.back();
            list.delete(List.copyOf(list.getTable().getItems()));
            return null;
        });
        await(() -> list.getTable().getItems().isEmpty());
        // Deleting removes the stored file and, with its only recording gone, the patient too.
        assertFalse(Files.exists(sema));
        assertEquals(List.of(), store.getAllPatients());
    }

    @Test
    void storedRecordingsGoToTheEmrByItsIntegrationAndKeepTheirPdfState() throws Exception {
        Path export = data.resolve("gdt/export/EMR1ECG1.GDT");
        CountDownLatch reading = new CountDownLatch(1);
        // The registered store is swapped for a subclass that slows down reads done by the upload
        // thread.
        ServiceLookup.remove(store);
        // the upload reads the sent recording slowly; the PDF export stores its state meanwhile
        ServiceLookup.add(store = new LocalStore(data) {
            @Override
            public Recording getRecording(String id) {
                Recording recording = super.getRecording(id);
                // Only on the RecordingUpload thread and after the GDT export exists, the read
                // opens the latch and parks for half a second, so the PDF export stores its state
                // while the upload is still working.
                if (Thread.currentThread().getName().equals("RecordingUpload") && Files.exists(export)) {
                    reading.countDown();
                    LockSupport.parkNanos(500_000_000L);
                }
                return recording;
            }
        });
        RecordingWiring wiring = wiring(EEmrIntegration.GDT);
        // The PDF generator waits for the same latch before printing to the removable folder,
        // which ties the export to the slowed upload.
        addPdfGenerator(Files.createDirectory(data.resolve("removable")), reading);
        fx(() -> wiring.join(new Navigator()));
        wiring.addRecordingType(ERecordingType.RestingECG, (recording, filter) -> model(recording), null);
        // store returns a future, which is awaited for up to 10 s.
        Recording gdt = fx(() -> wiring.store(recordingData())).get(10, TimeUnit.SECONDS).getRecording();
        await(() -> Files.exists(export));
        // The exported GDT file is read as ISO-8859-1 and must contain this record marker.
        assertTrue(Files.readString(export, Charset.forName("ISO-8859-1")).contains("8000" + "6310"));
        // Both states must survive the overlap: synced by the upload, and exported by the PDF
        // export once it has stopped running.
        await(() -> store.getRecording(gdt.getId()).getSynced() == ERecordingSyncState.Synced
                && !wiring.getPdfExportManager().runningProperty().get());
        assertEquals(ERecordingPdfExportState.Exported, store.getRecording(gdt.getId()).getPdfExported());

        // Changing the live settings object switches the integration for the next store without
        // registering again.
        wiring.getSettings().emrIntegration = EEmrIntegration.SEMA2;
        Recording sema2 = fx(() -> wiring.store(recordingData())).get(10, TimeUnit.SECONDS).getRecording();
        // A SEMA2 export shows up as one .exp file in the export folder.
        await(() -> files(data.resolve("sema2/export")).stream().filter(f -> f.toString().endsWith(".exp")).count() == 1);
        // the edits saved in a review go out again
        wiring.saveEdits(sema2, null);
        // saveEdits sends the recording again, making a second .exp file.
        await(() -> files(data.resolve("sema2/export")).stream().filter(f -> f.toString().endsWith(".exp")).count() == 2);
    }

    @Test
    void storedRecordingsArePrintedToTheRemovableStorage() throws Exception {
        RecordingWiring wiring = wiring(EEmrIntegration.None);
        Path removable = Files.createDirectory(data.resolve("removable"));
        // A latch already at zero never blocks, so printing starts at once.
        addPdfGenerator(removable, new CountDownLatch(0));
        fx(() -> wiring.join(new Navigator()));
        wiring.addRecordingType(ERecordingType.RestingECG, (recording, filter) -> model(recording), null);
        fx(() -> wiring.store(recordingData()));
        // Polls until the single PDF exists and the export manager has stopped.
        await(() -> files(removable).size() == 1 && !wiring.getPdfExportManager().runningProperty().get());
        assertEquals("Muster", Files.readString(files(removable).get(0)));
    }

    /** A PDF generator that writes the patient's name, to the removable storage once the latch is open. */
    private static void addPdfGenerator(Path removable, CountDownLatch latch) {
        ServiceLookup.add(new IPdfGenerator() {
            @Override
            public boolean create(Path file, Recording recording, IReportDataModel model, ReportConfig config) {
                try {
                    // Only files on the removable storage wait for the latch, giving up after 10
                    // s; other targets are written at once.
                    if (file.startsWith(removable)) {
                        latch.await(10, TimeUnit.SECONDS);
                    }
                    Files.writeString(file, model.getRecording().getVisit().getPatient().getLastname());
                    return true;
                } catch (IOException | InterruptedException e) {
                    // Failures become unchecked, since create cannot throw checked exceptions.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public IReportFormat getReportFormat(ERecordingType t, ELeadConfiguration l, EInterpretationAlgorithm a) {
                // No report format is offered; the tests do not need one.
                return null;
            }
        });
    }

    private static List<Path> files(Path folder) {
        // The stream is closed by try-with-resources, since Files.list keeps the folder open.
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        } catch (IOException e) {
            // A folder that does not exist yet counts as empty, so await can keep polling until
            // files appear.
            return List.of();
        }
    }

    /** A resting ECG of Anna Muster (P-7, visit V-1). */
    private static RecordingData recordingData() {
        Patient patient = new Patient();
        patient.setPatientId("P-7");
        patient.setLastname("Muster");
        patient.setFirstname("Anna");
        Visit visit = new Visit();
        visit.setVisitId("V-1");
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setStartTime(ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.systemDefault()));
        visit.addRecording(recording);
        // The data holds only the recording, with no samples or measurements.
        RecordingData data = new RestingEcgData();
        data.setRecording(recording);
        return data;
    }

    private static IReportDataModel model(RecordingData data) {
        // A minimal report model: the recording is all the stub PDF generator reads.
        return new IReportDataModel() {
            @Override
            public Recording getRecording() {
                return data.getRecording();
            }

            @Override
            public ELeadConfiguration getLeadConfiguration() {
                return null;
            }

            @Override
            public boolean isSimulationMode() {
                return false;
            }
        };
    }

    private static <T> T fx(Callable<T> code) throws Exception {
        // Runs the code on the JavaFX thread through Station with a fixed limit of 10.
        return Station.fx(code, 10);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls the condition through Station with a fixed limit of 300.
        Station.await(condition, 300);
    }
}
