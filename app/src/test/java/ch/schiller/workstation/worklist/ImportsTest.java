/*
 * Tests order import from three watched folders (GDT, SEMA2 and SEMA XML) against a fresh store,
 * settings service and GDT and Sema2 config providers, all registered in ServiceLookup before each
 * test. After each test the import services are stopped and exactly those services are removed
 * again. Files are written with chosen modification ages, and import problems are gathered in a
 * list that the tests compare by message. One test runs the background import services and polls
 * for results. The others call a processor's processNextMessage directly, one file per call.
 */
package ch.schiller.workstation.worklist;

import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.recording.gdt.exception.GDTImportException;
import ch.schiller.recording.gdt.importer.EGDTImportError;
import ch.schiller.recording.gdt.importer.IGDTImportService;
import ch.schiller.recording.semaxml.exception.ESemaXmlImportError;
import ch.schiller.recording.semaxml.exception.SemaXmlImportException;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.workstation.recording.GdtConfigProvider;
import ch.schiller.workstation.recording.RecordingSettings;
import ch.schiller.workstation.recording.Sema2ConfigProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The order imports with the store, settings and config providers as the start registers them. */
class ImportsTest {

    /**
     * The 6311 files in the cancel test give this time, and times one and two hours later, as date
     * and time fields.
     */
    private static final ZonedDateTime T1 = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.systemDefault());

    /**
     * An instance field, so each test gets its own empty directory and store.
     */
    @TempDir
    Path data;
    /**
     * Both config providers read this one object through their suppliers, so a change made by a
     * test, such as emrIntegration, is seen at once.
     */
    private final RecordingSettings settings = new RecordingSettings();
    private LocalStore store;
    private Path gdtIn;
    private Path sema2In;
    private Path xmlIn;
    /**
     * Keeps exactly the services added here, so unregister removes them and nothing else.
     */
    private final List<Object> services = new ArrayList<>();
    /**
     * Copy-on-write, because the import services report from their own threads while the test
     * thread reads the size.
     */
    private final List<RuntimeException> problems = new CopyOnWriteArrayList<>();

    @BeforeEach
    void register() throws IOException {
        store = new LocalStore(data);
        XMLSettingsService settingsService = new XMLSettingsService(data.resolve("settings"));
        GdtConfigProvider gdt = new GdtConfigProvider(() -> settings, data);
        Sema2ConfigProvider sema2 = new Sema2ConfigProvider(() -> settings, data);
        services.addAll(List.of(store, settingsService, gdt, sema2, new MessageService()));
        services.forEach(ServiceLookup::add);
        // The import folders come from the providers and are created here, since the tests write
        // into them directly.
        gdtIn = Files.createDirectories(Path.of(gdt.getImportDirectory()));
        sema2In = Files.createDirectories(Path.of(sema2.getImportDirectory()));
        xmlIn = Files.createDirectories(data.resolve("semaxml"));
        // Generic field 1 is configured with no value list, and field 2 only with the values A and
        // B; the SEMA XML checks test against these settings.
        SemaXmlImportSettings xml = new SemaXmlImportSettings();
        xml.setImportDirectory(xmlIn.toString());
        xml.setGenericField(1);
        xml.setGenericField(2, "A", "B");
        settingsService.save(SemaXmlImportSettings.NAME, xml);
    }

    @AfterEach
    void unregister() {
        ImportServices.stop();
        services.forEach(ServiceLookup::remove);
    }

    /** Writes a file that was last modified the given minutes ago. */
    private static void write(Path file, int minutesOld, String text) throws IOException {
        // Written in ISO-8859-1, the same charset used to read the exported order back.
        Files.writeString(file, text, StandardCharsets.ISO_8859_1);
        // 60_000L makes the product a long, so large ages cannot overflow an int.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesOld * 60_000L));
    }

    /** A GDT text of the set with the patient, then further field ids and values. */
    private static String gdt(String set, String patientId, String... more) {
        // Field ids and values alternate, so an odd count of extra arguments throws
        // IndexOutOfBoundsException.
        List<String> fields = new ArrayList<>(List.of("8000", set, "3000", patientId, "3101", "Meier", "3102", "Hans",
                "3103", "01021970"));
        fields.addAll(List.of(more));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fields.size(); i += 2) {
            String line = fields.get(i) + fields.get(i + 1) + "\r\n";
            // Each line is prefixed by its total length, counted with the three-digit prefix and
            // the CRLF: "8000" + "6302" + CRLF is 10 characters, giving "013" in front.
            text.append(String.format("%03d", line.length() + 3)).append(line);
        }
        return text.toString();
    }

    private static String semaXml(String patient, String request) {
        return "<semaxml type=\"EXAMREQ\"><patient>" + patient + "</patient>" + request + "</semaxml>";
    }

    private static List<String> messages(List<RuntimeException> problems) {
        return problems.stream().map(RuntimeException::getMessage).toList();
    }

    @Test
    void droppedOrdersBecomeWorkItemsAndBadFilesDoNotBlockTheNext() throws Exception {
        write(gdtIn.resolve("ECG1EMR1.001"), 2, gdt("6302", "P1", "8402", "XYZ"));
        write(gdtIn.resolve("ECG1EMR1.002"), 1, gdt("6302", "P1", "8402", "EKG01", "4100", "V-1"));
        write(sema2In.resolve("bad.imp"), 2, "0011:Huber\r\n0012:Eva\r\n");
        write(sema2In.resolve("order.imp"), 1, "0010:P2\r\n0011:Huber\r\n0012:Eva\r\n0099:C-7\r\n");
        write(xmlIn.resolve("bad.xml"), 2, semaXml("<patientId>P3</patientId><firstname>Ida</firstname>",
                "<examinationrequest><type>Spirometry</type></examinationrequest>"));
        write(xmlIn.resolve("order.xml"), 1, semaXml("<patientId>P3</patientId><firstname>Ida</firstname>"
                + "<lastname>Frei</lastname>", "<visit><visitId>V-3</visitId></visit><examinationrequest>"
                + "<type>Spirometry</type><genericData1>ward 4</genericData1></examinationrequest>"));

        // Starts the background importers, which report problems into the list; starting the GDT
        // service a second time must return false.
        ImportServices.start(problems::add);
        assertFalse(ServiceLookup.lookup(IGDTImportService.class).start(), "started once");
        // Waits up to about 10 seconds for three work items and two problems.
        for (int wait = 0; wait < 100 && (store.getWorkItems().size() < 3 || problems.size() < 2); wait++) {
            Thread.sleep(100);
        }

        // toMap throws on a duplicate source type, so this also checks there is exactly one work
        // item per interface.
        Map<ECommInterface, WorkItem> items = store.getWorkItems().stream()
                .collect(Collectors.toMap(WorkItem::getSourceType, Function.identity()));
        Function<WorkItem, List<Object>> summary = w -> List.of(w.getRecordingType(), w.getState(),
                w.getPatient().getPatientId(), w.getVisit().getVisitId());
        assertEquals(List.of(ERecordingType.RestingECG, EWorkItemState.Scheduled, "P1", "V-1"),
                summary.apply(items.get(ECommInterface.GDT)));
        assertEquals("ECG1", items.get(ECommInterface.GDT).getDeviceId());
        assertEquals(List.of(ERecordingType.Unknown, EWorkItemState.Scheduled, "P2", "C-7"),
                summary.apply(items.get(ECommInterface.SEMA2)));
        assertEquals(List.of(ERecordingType.Spirometry, EWorkItemState.Scheduled, "P3", "V-3"),
                summary.apply(items.get(ECommInterface.SEMAXML)));
        assertEquals("ward 4", items.get(ECommInterface.SEMAXML).getGenericData1());
        assertEquals("V-1", store.getPatientsByPatientId("P1").get(0).getVisits().get(0).getVisitId());
        // Only the GDT file with the unknown examination and the XML file without a last name
        // report problems, compared sorted because the importers run concurrently.
        assertEquals(List.of(new GDTImportException(EGDTImportError.InvalidExaminationType, "ECG1EMR1.001", "N/A")
                .getMessage(), new SemaXmlImportException(ESemaXmlImportError.MissingLastname).getMessage()),
                messages(problems).stream().sorted().toList());
        // Every folder is empty afterwards, bad files included, so a failed file cannot block
        // later ones.
        for (Path folder : List.of(gdtIn, sema2In, xmlIn)) {
            assertEquals(List.of(), Files.list(folder).toList());
        }
    }

    @Test
    void patientDataUpdatesTheStoredPatient() throws IOException {
        Patient patient = new Patient();
        patient.setPatientId("P1");
        patient.setLastname("Meyer");
        patient.setComment("allergic to latex");
        store.storePatient(patient);
        // A 6301 message for an existing patient id: name and birthdate come from the message, the
        // height field 180 is stored as 18000, and the database id and comment are kept.
        write(gdtIn.resolve("ECG1EMR1.001"), 1, gdt("6301", "P1", "3622", "180"));

        // Runs one import step synchronously, without the background services.
        new GDTProcessor(problems::add).processNextMessage();

        Patient stored = store.getPatientsByPatientId("P1").get(0);
        assertEquals(List.of(patient.getId(), "Meier", LocalDate.of(1970, 2, 1), 18000, "allergic to latex"),
                List.of(stored.getId(), stored.getLastname(), stored.getBirthdate(), stored.getHeight(),
                        stored.getComment()));
        assertEquals(List.of(), problems);
    }

    /**
     * A 6311 names an order by patient id and time: the open work item planned then is cancelled; the recording
     * started then is rejected and its work item cancelled. Without a time, or with no match, it is reported.
     */
    @Test
    void cancelMessagesCancelWhatTheirPatientAndTimeName() throws IOException {
        Patient patient = new Patient();
        patient.setPatientId("P1");
        Visit visit = new Visit();
        patient.addVisit(visit);
        store.storeVisit(visit);
        WorkItem planned = new WorkItem();
        planned.setVisit(visit);
        planned.setState(EWorkItemState.Scheduled);
        planned.setStartTime(T1);
        store.storeWorkItem(planned);
        WorkItem recorded = new WorkItem();
        recorded.setVisit(visit);
        recorded.setState(EWorkItemState.ToAnalyze);
        store.storeWorkItem(recorded);
        Recording recording = new Recording();
        // Starts one hour and 5 ms after T1; the second message names only the whole second, and
        // it still has to match this recording.
        recording.setStartTime(T1.plusHours(1).plusNanos(5_000_000));
        recording.setJobId(recorded.getJobId());
        visit.addRecording(recording);
        store.storeRecording(recording, null);
        // The files are aged oldest first: T1 cancels the planned item, T1 + 1 h hits the
        // recording, the third file has no date, and T1 + 2 h matches nothing.
        write(gdtIn.resolve("ECG1EMR1.001"), 4, gdt("6311", "P1", "8432", "06052024", "8439", "070809"));
        write(gdtIn.resolve("ECG1EMR1.002"), 3, gdt("6311", "P1", "8432", "06052024", "8439", "080809"));
        write(gdtIn.resolve("ECG1EMR1.003"), 2, gdt("6311", "P1", "8402", "EKG01"));
        write(gdtIn.resolve("ECG1EMR1.004"), 1, gdt("6311", "P1", "8432", "06052024", "8439", "090809",
                "8402", "EKG01"));

        GDTProcessor processor = new GDTProcessor(problems::add);
        // One call per file, four files.
        for (int i = 0; i < 4; i++) {
            processor.processNextMessage();
        }

        assertEquals(EWorkItemState.Cancelled, store.getWorkItemByJobId(planned.getJobId()).getState());
        assertEquals(EWorkItemState.Cancelled, store.getWorkItemByJobId(recorded.getJobId()).getState());
        assertEquals(ERecordingState.Rejected, store.getRecording(recording.getId()).getRecordingState());
        assertEquals(List.of(new GDTImportException(EGDTImportError.MissingAquisitionDate, "ECG1EMR1.003").getMessage(),
                new GDTImportException(EGDTImportError.NoRecordingFound, "ECG1EMR1.004", "P1", "EKG01",
                        T1.plusHours(2)).getMessage()), messages(problems));
    }

    /** ESemaXmlImportError: ids and names, the recording type, the custom fields and the visit's patient. */
    @Test
    void semaXmlRequestsAreCheckedBeforeTheyAreStored() throws IOException {
        // A stored patient P9 owns visit V-9, so the last request, which puts V-9 under P1, must
        // fail the visit check.
        Patient other = new Patient();
        other.setPatientId("P9");
        Visit visit = new Visit();
        visit.setVisitId("V-9");
        other.addVisit(visit);
        store.storeVisit(visit);
        String patient = "<patientId>P1</patientId><firstname>Ida</firstname><lastname>Frei</lastname>";
        List<String> requests = List.of(
                semaXml("<firstname>Ida</firstname>", ""),
                semaXml("<patientId>P1</patientId><lastname>Frei</lastname>", ""),
                semaXml(patient, "<examinationrequest><type>HolterECG</type></examinationrequest>"),
                semaXml(patient, "<examinationrequest><type>RestingECG</type><genericData3>x</genericData3>"
                        + "</examinationrequest>"),
                semaXml(patient, "<examinationrequest><type>RestingECG</type><genericData2>C</genericData2>"
                        + "</examinationrequest>"),
                semaXml(patient, "<visit><visitId>V-9</visitId></visit><examinationrequest><type>RestingECG</type>"
                        + "<genericData2>B</genericData2></examinationrequest>"));
        // Aged so that the files are taken in list order, which the error list below relies on.
        for (int i = 0; i < requests.size(); i++) {
            write(xmlIn.resolve(i + ".xml"), requests.size() - i, requests.get(i));
        }

        SemaXmlProcessor processor = new SemaXmlProcessor(problems::add);
        requests.forEach(request -> processor.processNextMessage());

        // Each request fails a different check, in order: missing id, missing first name,
        // unsupported type, unconfigured generic field 3, value C not allowed for field 2, and
        // visit owned by another patient.
        assertEquals(List.of(ESemaXmlImportError.MissingPatientId, ESemaXmlImportError.MissingFirstname,
                ESemaXmlImportError.UnsupportedRecordingType, ESemaXmlImportError.GenericFieldNotConfigured,
                ESemaXmlImportError.GenericFieldValueNotConfigured, ESemaXmlImportError.VisitIdPatientIdMismatch)
                .stream().map(error -> new SemaXmlImportException(error).getMessage()).toList(), messages(problems));
        // No request got through its checks, so no work item was stored.
        assertEquals(List.of(), store.getWorkItems());
    }

    /** A recording started without an order goes out as a 6302 of its type and patient, with GDT integration. */
    @Test
    void adHocRecordingIsAnnouncedToAGdtPracticeSystem() throws IOException {
        // The export folder comes from the settings' relative GDT export directory, resolved under
        // the temp directory.
        Path gdtOut = Files.createDirectories(data.resolve(settings.gdt.exportDirectory));
        Patient patient = new Patient();
        patient.setPatientId("P7");
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        visit.addRecording(recording);

        Worklist.exportAdHocOrder(recording);
        // While EMR integration is off, exporting writes nothing.
        assertEquals(List.of(), Files.list(gdtOut).toList(), "no GDT integration");
        settings.emrIntegration = EEmrIntegration.GDT;
        Worklist.exportAdHocOrder(recording);

        String order = Files.readString(Files.list(gdtOut).findFirst().orElseThrow(), StandardCharsets.ISO_8859_1);
        // The order must carry set 6302, patient P7 and the examination EKG01 of a resting ECG.
        assertTrue(order.contains("80006302") && order.contains("3000P7") && order.contains("8402EKG01"), order);
    }
}
