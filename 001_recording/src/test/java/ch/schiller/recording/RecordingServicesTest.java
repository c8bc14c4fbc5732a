/*
 * Exercises the recording services against a fresh Station per test. It covers deletion through
 * the background delete service, PDF naming and report format through the PDF export manager, and
 * the exporter choice of the upload manager. A message listener registered in setup records every
 * message, so tests can wait for the events the services post. Asynchronous results are polled
 * with Station.await, and calls that touch JavaFX state run on the FX thread through Station.fx.
 */
package ch.schiller.recording;

import static ch.schiller.recording.Station.await;
import static ch.schiller.recording.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.export.GDTExportTask;
import ch.schiller.recording.pdfexport.PdfExportManager;
import ch.schiller.recording.sema2.export.Sema2ExportTask;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.upload.RecordingUploadManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under the stored recordings: delete, the PDF file name, the exporter of the upload. */
class RecordingServicesTest {

    private Station station;
    /**
     * The listener writes to this list while await checks read it on the FX thread, so a
     * thread-safe list is used.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    @BeforeEach
    void open() throws Exception {
        station = new Station();
        // The listener accepts every message, so each test sees all types and filters by type
        // itself.
        ServiceLookup.lookup(IMessageService.class).addListener(new IMessageListener() {
            @Override
            public boolean acceptMessage(Message message) {
                return true;
            }

            @Override
            public void messageReceived(Message message) {
                messages.add(message);
            }
        });
    }

    @AfterEach
    void close() {
        station.close();
    }

    @Test
    void deleteRemovesTheFilesAndThePatient() throws Exception {
        Recording recording = station.stored().getRecording();
        Path file = station.store.getStorageManager()
                .getLocalStoragePath(recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
        assertTrue(Files.exists(file));
        // The service is created and started on the FX thread, as a JavaFX Service requires; it is
        // given the store's copy of the recording, looked up by id.
        DeleteRecordingsService delete = fx(() -> {
            DeleteRecordingsService service = new DeleteRecordingsService();
            service.getRecordings().add(station.store.getRecording(recording.getId()));
            service.start();
            return service;
        });
        await(() -> delete.getState() == Worker.State.SUCCEEDED);
        assertFalse(Files.exists(file));
        // Deleting the patient's only recording also removes the patient from the store.
        assertNull(station.store.getPatient(recording.getVisit().getPatient().getId()));
        assertEquals(List.of(), station.store.getAllRecordings());
        assertTrue(messages.stream().anyMatch(m -> m.getType() == EMessageType.RecordingDeleted));
    }

    @Test
    void pdfIsNamedAfterPatientStartAndTypeAndPrintsTheChosenFormat() throws Exception {
        // The expected PDFs land in this folder under the data folder; the test only creates it.
        Path removable = Files.createDirectory(station.data.resolve("removable"));
        List<String> formats = new CopyOnWriteArrayList<>();
        // The registered generator writes the recording id as file content and records the report
        // format key of each call, or "default" when the config is null.
        ServiceLookup.add(new IPdfGenerator() {
            @Override
            public boolean create(Path file, Recording recording, IReportDataModel data, ReportConfig config) {
                try {
                    formats.add(config == null ? "default" : config.getReportFormatKey());
                    Files.writeString(file, recording.getId());
                    return true;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public IReportFormat getReportFormat(ERecordingType type, ELeadConfiguration lead, EInterpretationAlgorithm a) {
                return null;
            }
        });
        Recording recording = station.stored().getRecording();
        // The slash must not reach the file name: the expected name below has the last name
        // without it.
        recording.getVisit().getPatient().setLastname("Mus/ter");
        // The manager is built on the FX thread; its data function ignores the filter and wraps
        // the recording data.
        PdfExportManager pdfs = fx(() -> new PdfExportManager((data, filter) -> model(data)));
        fx(() -> {
            pdfs.queueRecording(recording);
            return null;
        });
        // The expected name joins patient id, last name, first name, start time with dashes in
        // place of colons, and recording type with underscores.
        Path pdf = removable.resolve("P-7_Muster_Anna_2024-05-06T07-08-09_RestingECG.pdf");
        // Both the file and the export message are awaited before the stored export state is
        // checked.
        await(() -> Files.exists(pdf) && messages.stream().anyMatch(m -> m.getType() == EMessageType.RecordingPdfExported));
        assertEquals(ERecordingPdfExportState.Exported, station.store.getRecording(recording.getId()).getPdfExported());

        RecordingData later = Station.recordingData();
        // One hour later, so the second PDF gets its own name, differing from the first only in
        // the hour.
        later.getRecording().setStartTime(Station.START.plusHours(1));
        station.store.storeRecording(later.getRecording(), later);
        // A dynamic proxy answers every IReportFormat call with "Report_1", so that string is the
        // format key the generator records.
        IReportFormat format = (IReportFormat) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IReportFormat.class}, (proxy, method, args) -> "Report_1");
        fx(() -> {
            pdfs.createManualPdf(model(later), format);
            return null;
        });
        // Waiting until the manager stops running ensures both generator calls are recorded before
        // the list is compared.
        await(() -> Files.exists(removable.resolve("P-7_Muster_Anna_2024-05-06T08-08-09_RestingECG.pdf"))
                && !pdfs.runningProperty().get());
        // The queued export used the default format (null config), and the manual one used the
        // chosen format.
        assertEquals(List.of("default", "Report_1"), formats);
    }

    @Test
    void uploadChoosesTheExporterByTheEmrIntegration() {
        Recording recording = Station.recordingData().getRecording();
        // A one-element array lets the supplier lambda read a value the test changes between
        // calls.
        EEmrIntegration[] integration = {EEmrIntegration.GDT};
        // No report data or config is needed, because createExportTask only constructs the task
        // and runs nothing.
        RecordingUploadManager upload = new RecordingUploadManager(() -> integration[0], r -> null, () -> null);
        assertInstanceOf(GDTExportTask.class, upload.createExportTask(recording, null));
        integration[0] = EEmrIntegration.SEMA2;
        assertInstanceOf(Sema2ExportTask.class, upload.createExportTask(recording, null));
        integration[0] = EEmrIntegration.SEMAXML;
        assertInstanceOf(Sema2ExportTask.class, upload.createExportTask(recording, null));
        // None yields no exporter, so uploads under it send nothing.
        integration[0] = EEmrIntegration.None;
        assertNull(upload.createExportTask(recording, null));
    }

    /**
     * Minimal report data: only the recording is given, with no lead configuration, and simulation
     * mode is off.
     */
    private static IReportDataModel model(RecordingData data) {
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
}
