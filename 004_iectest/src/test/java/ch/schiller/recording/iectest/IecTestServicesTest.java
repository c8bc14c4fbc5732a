/*
 * Runs the CTS and CSE norm tests end to end through the module's JavaFX services. A one-time
 * setup puts the reference XML files on the class path, writes the designed waveforms for the MECG
 * player, and registers a CSV-backed amplifier and a device info. Each service is started on the
 * JavaFX thread through Fx.run, which waits for the service's value or rethrows its failure. The
 * methods run in @Order: the five CTS runs recorded by the first test are kept in a static field
 * and feed the export and upload tests, so those tests fail when run alone. All files go under one
 * temporary folder shared by the class.
 */
package ch.schiller.recording.iectest;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.recording.iectest.common.MECGClient;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.PerformanceTestUploadService;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;
import ch.schiller.recording.iectest.cse.acquire.CSEAutoTestService;
import ch.schiller.recording.iectest.cse.export.CSETestReportService;
import ch.schiller.recording.iectest.cse.export.CSETestSEMA3ExportService;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSReferenceDataLoader;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.acquire.CTSAutoTestService;
import ch.schiller.recording.iectest.cts.acquire.CTSTestRecordingService;
import ch.schiller.recording.iectest.cts.export.CTSTestCSVExportService;
import ch.schiller.recording.iectest.cts.export.CTSTestMECGExportService;
import ch.schiller.recording.iectest.cts.export.CTSTestReportService;
import ch.schiller.recording.iectest.cts.export.CTSTestSEMA3ExportService;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.CsvEcgAmplifier;
import ch.schiller.stubs.mecg.MecgPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IEC tests through the module's services, against the stand-ins: the MECG player plays our
 * designed waveforms on the amplifier, the resting ECG measurement measures them, and the reference
 * data is their design.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IecTestServicesTest {

    /**
     * Static, so JUnit makes one folder for the whole class, and the waveform and settings files
     * written in the setup stay there for every test.
     */
    @TempDir
    static Path dir;
    private static MecgPlayer player;
    private static DeviceInfo deviceInfo;
    /**
     * Set by the first CTS test (five runs of CAL20000) and read by the export and FTP upload
     * tests; null until that test has run.
     */
    private static List<CTSTestResults> ctsRuns;

    @BeforeAll
    static void standIns() throws Exception {
        // The JavaFX toolkit must be up before any service is run; Fx.start does nothing after its
        // first call.
        Fx.start();
        // The reference files must be on the class path before any service loads its reference
        // data, so they are written before anything is recorded.
        IecTestData.installCtsReference();
        IecTestData.installCseReference(ECSEDataset.PCTH001);
        // Writes one CSV file per waveform that the later tests play, named after the enum
        // constant, into the folder the player is given.
        for (Enum<?> waveform : List.of(ECTSNormData.CAL20000, ECTSNormData.CAL10000, ECSEDataset.PCTH001)) {
            IecTestData.writeWaveform(dir.resolve("mecg"), waveform);
        }
        CsvEcgAmplifier amplifier = new CsvEcgAmplifier(null);
        // Registered globally so that the services record from this amplifier; cleared again in
        // stop.
        DataDevices.getInstance().setEcgAmplifier(amplifier);
        player = new MecgPlayer("localhost", dir.resolve("mecg"), amplifier, null);
        // The settings are kept in the temporary folder; ServiceLookup makes the DeviceInfo
        // reachable for the services until stop removes it.
        deviceInfo = new DeviceInfo(new XMLSettingsService(dir.resolve("settings")));
        ServiceLookup.add(deviceInfo);
    }

    @AfterAll
    static void stop() throws Exception {
        // Undoes the setup's global registrations so that later test classes do not see this
        // amplifier or device info.
        player.close();
        DataDevices.getInstance().setEcgAmplifier(null);
        ServiceLookup.remove(deviceInfo);
    }

    @Test
    @Order(1)
    void ctsAutoTestRecordsEachWaveformFiveTimesWithinItsReference() throws Exception {
        CTSAutoTestService service = new CTSAutoTestService();
        service.hostProperty().set("localhost");
        service.amplyfierTypeProperty().set(EAmplifierType.DC);
        service.getCTSNormData().add(ECTSNormData.CAL20000);
        // With only CAL20000 selected and a DC amplifier, the auto test returns one CTSTestResults
        // per run; it may take up to 120 s for all five.
        ctsRuns = Fx.run(service, 120);
        assertEquals(5, ctsRuns.size());
        for (CTSTestResults run : ctsRuns) {
            CTSRecordingResult result = run.getDataForWaveForm(ECTSNormData.CAL20000);
            // Each recording holds 5000 samples, fewer than the 6000 (12 s at 500 Hz) written to
            // the waveform file.
            assertEquals(5000, result.getRawWaveData().getSampleCount());
            assertTrue(result.isResultValid(), "measured within the reference");
        }
    }

    @Test
    @Order(2)
    void singleRecordingMeasuresTheWaveformTheMecgPlays() throws Exception {
        CTSTestRecordingService service = new CTSTestRecordingService();
        service.normDataProperty().set(ECTSNormData.CAL10000);
        service.amplifierTypeProperty().set(EAmplifierType.AC);
        CTSRecordingResult result;
        // The player is driven here through its own TCP connection: playback starts before the
        // recording service runs and stops after it returns, and try-with-resources closes the
        // client and the connection even if the recording fails.
        try (TcpClientDeviceConnection connection = new TcpClientDeviceConnection("localhost", MecgPlayer.PORT, true);
                MECGClient mecg = new MECGClient(connection)) {
            mecg.startPlay(ECTSNormData.CAL10000);
            result = Fx.run(service, 60);
            mecg.stopPlay();
        }
        assertTrue(result.isResultValid());
        // The norm deviance is the allowed tolerance in µV. The AC tolerance files give 0.05 mV
        // for every amplitude, so the R amplitude in lead II (LEADS index 1) allows 0.05 × 1000 =
        // 50 µV.
        assertEquals(50, result.getNormLeadMeasurementMap(ch.schiller.recording.iectest.cts.ECTSMeasurement.R_Amplitude)
                .getNormMeasurement(IecTestData.LEADS.get(1)).getNormDeviance(), 1e-9, "AC tolerance");
    }

    @Test
    @Order(3)
    void ctsExportsWriteCsvMecgTextAndSema3FilesPerRun() throws Exception {
        // Three exports of the same five runs, run one after another. The text export's folder is
        // created first, while the CSV and SEMA exports are given folders that do not exist yet.
        CTSTestCSVExportService csv = new CTSTestCSVExportService();
        csv.setResults(ctsRuns);
        csv.exportPathProperty().set(dir.resolve("csv"));
        Fx.run(csv, 30);
        CTSTestMECGExportService mecg = new CTSTestMECGExportService();
        mecg.getResults().setAll(ctsRuns);
        mecg.exportPathProperty().set(Files.createDirectories(dir.resolve("text")));
        Fx.run(mecg, 30);
        CTSTestSEMA3ExportService sema = new CTSTestSEMA3ExportService();
        sema.setResults(ctsRuns);
        sema.exportPathProperty().set(dir.resolve("sema"));
        Fx.run(sema, 30);
        // Run folders and files are numbered from 1 and the list from 0, so run n matches
        // ctsRuns.get(n - 1).
        for (int run = 1; run <= 5; run++) {
            assertTrue(Files.readString(single(dir.resolve("csv/M" + run))).contains("CAL20000"));
            String line = Files.readString(dir.resolve("text/CTS_Analog_Line" + run + ".txt"));
            assertTrue(line.startsWith("CAL20000,") && line.endsWith("\r\n"));
            // Each text line holds the waveform name followed by its values: 173 comma-separated
            // fields in all once the trailing CRLF is trimmed.
            assertEquals(173, line.trim().split(",").length);
            // Weak validation is enough to read the file back; the QRS stored in it must equal the
            // QRS measured in the matching run.
            RestingEcgData ecg = new SemaFileLoader(EValidationStrength.Weak).loadFile(single(dir.resolve("sema/M" + run)), RestingEcgData.class);
            assertEquals(ctsRuns.get(run - 1).getDataForWaveForm(ECTSNormData.CAL20000).getETMMeasurements().get(ECalculatedSignal.QRS),
                    ecg.getLatestMeasurementSet().get(ECalculatedSignal.QRS));
        }
    }

    @Test
    @Order(4)
    void ctsReportHasTheSummaryTheAmplitudePagesAndAPagePerRecording() throws Exception {
        List<CTSTestResults> runs = new ArrayList<>();
        for (int run = 0; run < 5; run++) {
            // Builds five runs without the player or the amplifier. Each run starts from the DC
            // reference data, and every waveform is filled with its designed samples and their
            // measurement, so this test does not depend on ctsRuns.
            CTSTestResults results = new CTSReferenceDataLoader().loadRefData(EAmplifierType.DC);
            for (ECTSNormData waveform : ECTSNormData.values()) {
                results.getDataForWaveForm(waveform).fillResults(null, IecTestData.samples(waveform), null, IecTestData.measure(waveform));
            }
            runs.add(results);
        }
        CTSTestReportService report = new CTSTestReportService();
        report.setResults(runs);
        report.setComment("Synthetic test signals");
        report.exportPathProperty().set(dir.resolve("report"));
        Files.createDirectories(dir.resolve("report"));
        Fx.run(report, 60);
        try (PDDocument pdf = PDDocument.load(single(dir.resolve("report")).toFile())) {
            // One summary page, five amplitude pages and one page per run and waveform, so 1 + 5 +
            // 5 × the number of waveforms.
            assertEquals(1 + 5 + 5 * ECTSNormData.values().length, pdf.getNumberOfPages());
        }
    }

    @Test
    @Order(5)
    void performanceReportIsUploadedToTheFtpServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        // Port 0 lets the system pick a free port; the real port is read from the listener after
        // start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("iec");
        user.setPassword("secret");
        // The user may write into the ftp folder, and the uploaded file is checked there
        // afterwards.
        user.setHomeDirectory(Files.createDirectories(dir.resolve("ftp")).toString());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        try {
            PerformanceTestUploadService upload = new PerformanceTestUploadService();
            // The service takes host and port as one string.
            upload.ftpServerProperty().set("localhost:" + factory.getListener("default").getPort());
            upload.ftpUsernameProperty().set("iec");
            upload.ftpPasswordProperty().set("secret");
            upload.fileNameProperty().set("CAL20000_performance.pdf");
            // The uploaded report is made from the first run's CAL20000 recording.
            upload.testResultProperty().set(ctsRuns.get(0).getDataForWaveForm(ECTSNormData.CAL20000));
            Fx.run(upload, 60);
        } finally {
            // Stopped in finally so that the port is released even when the upload fails.
            server.stop();
        }
        // Read as ISO-8859-1, where every byte maps to one character, so the binary PDF cannot
        // fail to decode as it could in UTF-8; only the %PDF header is checked.
        assertTrue(Files.readString(dir.resolve("ftp/CAL20000_performance.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // No file of the upload's name may remain in the system temporary folder once the upload
        // is done.
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), "CAL20000_performance.pdf")), "temporary report deleted");
    }

    @Test
    @Order(6)
    void cseAutoTestRecordsTheDataSetsAndExportsThemAsSema3() throws Exception {
        CSEAutoTestService service = new CSEAutoTestService();
        service.hostProperty().set("localhost");
        service.getCSENormData().add(ECSEDataset.PCTH001);
        // The CSE auto test records PCTH001, whose references are the designed intervals: QT 380,
        // P 100, PQ 160 and QRS 100 ms.
        List<CSETestResults> runs = Fx.run(service, 60);
        for (ECalculatedSignal interval : IecTestData.GLOBALS) {
            NormTestMeasurement m = runs.get(0).getGlobalMeasurement(ECSEDataset.PCTH001, interval);
            // Each interval must be measured and lie within 4 ms of its reference; for example, a
            // QRS of 96 to 104 ms passes.
            assertTrue(m.getEtmValue() > 0 && Math.abs(m.getEtmDeviance()) <= 4, interval + " " + m.getEtmDeviance());
        }
        CSETestSEMA3ExportService sema = new CSETestSEMA3ExportService();
        sema.setResults(runs);
        sema.exportPathProperty().set(dir.resolve("cse"));
        Fx.run(sema, 30);
        // The SEMA export puts the first run into cse/M1 as a single file whose name begins with
        // M1_00_ followed by the data set's name.
        assertTrue(single(dir.resolve("cse/M1")).getFileName().toString().startsWith("M1_00_PCTH001_"));
    }

    @Test
    @Order(7)
    void cseReportHasTheOverviewAndAPagePerDataSet() throws Exception {
        List<NormRecordingResult<ECSEDataset>> results = new ArrayList<>();
        var measured = IecTestData.measure(ECSEDataset.PCTH001);
        for (ECSEDataset dataset : ECSEDataset.values()) {
            // Builds one result per CSE data set. The references run from 100 to 104 ms by ordinal
            // modulo 5 (ordinal 7 gives 102), and the allowed deviance is 0. Every result gets the
            // same PCTH001 samples and measurements, since only the page count is checked.
            NormRecordingResult<ECSEDataset> result = new NormRecordingResult<>(dataset, Stream.of(IecTestData.GLOBALS)
                    .map(s -> new NormTestMeasurement(s, 100 + dataset.ordinal() % 5, 0)).collect(Collectors.toList()));
            result.setFilteredWaveData(IecTestData.samples(ECSEDataset.PCTH001));
            result.setTestTime(ZonedDateTime.now());
            for (ECalculatedSignal interval : IecTestData.GLOBALS) {
                // Takes each interval from the measurement set in ms resolution.
                result.setGlobalMeasurementResult(measured, ch.schiller.ecg.data.EResolution.MILLI, interval);
            }
            results.add(result);
        }
        CSETestReportService report = new CSETestReportService();
        report.setResults(List.of(new CSETestResults(results)));
        report.exportPathProperty().set(Files.createDirectories(dir.resolve("csereport")));
        Fx.run(report, 120);
        try (PDDocument pdf = PDDocument.load(single(dir.resolve("csereport")).toFile())) {
            // One overview page plus one page per data set.
            assertEquals(1 + ECSEDataset.values().length, pdf.getNumberOfPages());
        }
    }

    /**
     * Returns the only entry in the folder and fails with the listing when there are none or
     * several; the stream is closed because Files.list keeps the directory open.
     */
    private static Path single(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> all = files.collect(Collectors.toList());
            assertEquals(1, all.size(), all.toString());
            return all.get(0);
        }
    }
}
