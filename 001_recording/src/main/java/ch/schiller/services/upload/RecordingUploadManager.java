/*
 * Keeps a queue of recordings and one daemon worker thread that drains it. Every queueRecording
 * submits one uploadNext run. That run takes the oldest queued recording, builds the exporter
 * chosen by the EMR integration at that moment, and runs it synchronously on the worker. The queue
 * is shared between the caller threads and the worker and is guarded by its own lock. After an
 * export, the sync state is written both to the given recording and to the stored copy.
 */
package ch.schiller.services.upload;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.gdt.export.GDTExportTask;
import ch.schiller.recording.sema2.export.Sema2ExportTask;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends stored recordings to the EMR, one after the other in the background, by the EMR integration: GDT as a 6310
 * result (003's {@link GDTExportTask}), SEMA2 and SemaXML as a SEMA2 export (009's {@link Sema2ExportTask}); with
 * none, nothing is sent. The exporters add the PDF when their settings ask for it. A sent recording is marked
 * Synced in the store, a failed one SyncFailed.
 */
public class RecordingUploadManager {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingUploadManager.class);

    /**
     * This is read anew at every upload and again for the log line, so a settings change applies
     * to the next recording.
     */
    private final Supplier<EEmrIntegration> emrIntegration;
    private final Function<Recording, IReportDataModel> reportData;
    private final Supplier<ReportConfig> reportConfig;
    /**
     * Oldest first; guarded by synchronizing on the list itself, since callers and the worker both
     * change it.
     */
    private final List<Recording> queue = new ArrayList<>();
    /**
     * A single thread means uploads never overlap and run in queue order; the daemon flag keeps it
     * from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "RecordingUpload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param emrIntegration the EMR integration, asked at each upload
     * @param reportData the data an export reports of the recording (measurements, PDF), or null when there is none
     * @param reportConfig the report configuration of the export's PDF
     */
    public RecordingUploadManager(Supplier<EEmrIntegration> emrIntegration,
            Function<Recording, IReportDataModel> reportData, Supplier<ReportConfig> reportConfig) {
        this.emrIntegration = Objects.requireNonNull(emrIntegration);
        this.reportData = Objects.requireNonNull(reportData);
        this.reportConfig = Objects.requireNonNull(reportConfig);
    }

    /** Queues the recording for sending, unless it is queued already (same id). */
    public void queueRecording(Recording recording) {
        synchronized (queue) {
            // Duplicates are matched by id, not identity, so a second copy of the same stored
            // recording is ignored; two recordings with null ids count as the same.
            if (queue.stream().anyMatch(r -> Objects.equals(r.getId(), recording.getId()))) {
                return;
            }
            queue.add(recording);
        }
        // One worker run is submitted per added recording, and each run takes whichever recording
        // is oldest, so runs and recordings pair up by count. A recording dequeued before its turn
        // leaves a run that finds the queue empty and returns.
        worker.execute(this::uploadNext);
    }

    /** Takes the recording out of the queue if it was not sent yet. */
    public void dequeueRecording(Recording recording) {
        synchronized (queue) {
            // This has no effect once the worker has taken the recording out, because its export
            // is then already under way.
            queue.removeIf(r -> Objects.equals(r.getId(), recording.getId()));
        }
    }

    /** The recordings waiting to be sent, oldest first. */
    public List<Recording> getQueuedRecordings() {
        synchronized (queue) {
            // The result is a copy, so callers can iterate it without holding the lock while the
            // worker changes the queue.
            return List.copyOf(queue);
        }
    }

    /** The export of the recording under the current EMR integration, or null if that sends nothing. */
    public Task<Void> createExportTask(Recording recording, IReportDataModel data) {
        // Example: GDT gives a GDTExportTask, SEMA2 and SEMAXML both give a Sema2ExportTask, and
        // None or any other value gives null.
        return switch (emrIntegration.get()) {
            case GDT -> new GDTExportTask(recording, data, reportConfig.get());
            case SEMA2, SEMAXML -> new Sema2ExportTask(recording, data, reportConfig.get());
            default -> null;
        };
    }

    private void uploadNext() {
        Recording recording;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // The recording is removed under the lock before exporting, so a dequeue during the
            // export does not reach it, and a new queueRecording with the same id is accepted
            // again.
            recording = queue.remove(0);
        }
        try {
            // reportData may return null; the exporter receives it as it is.
            Task<Void> export = createExportTask(recording, reportData.apply(recording));
            if (export == null) {
                LOG.info("No EMR integration: recording {} is not sent", recording.getId());
                // Nothing is marked here, so the recording keeps its previous sync state when no
                // integration sends it.
                return;
            }
            // Task.run executes the export on this worker thread and records any failure in the
            // task; get then rethrows that failure as an ExecutionException, which the catch below
            // turns into SyncFailed.
            export.run();
            export.get();
            LOG.info("Recording {} sent to the EMR ({})", recording.getId(), emrIntegration.get());
            markSynced(recording, ERecordingSyncState.Synced);
        } catch (ExecutionException | RuntimeException e) {
            LOG.error("Recording {} could not be sent to the EMR", recording.getId(),
                    e instanceof ExecutionException ? e.getCause() : e);
            markSynced(recording, ERecordingSyncState.SyncFailed);
        } catch (InterruptedException e) {
            // An interrupt leaves the recording unmarked and restores the interrupt flag for the
            // executor.
            Thread.currentThread().interrupt();
        }
    }

    private static void markSynced(Recording recording, ERecordingSyncState state) {
        // The given recording is updated even when no recording service is registered, so callers
        // holding it see the new state.
        recording.setSynced(state);
        ServiceLookup.lookupOptional(IRecordingService.class).ifPresent(service -> {
            // under the lock of the PDF export's state (StorePdfReportService), so neither write wipes the other's
            synchronized (service) {
                // The stored copy is reread and changed, rather than the given object being saved,
                // so fields written to the store meanwhile are kept.
                Recording stored = service.getRecording(recording.getId());
                if (stored != null) {
                    stored.setSynced(state);
                    try {
                        service.updateRecording(stored, null, null);
                    } catch (Exception e) {
                        // A failed store write is only logged; the in-memory state stays changed
                        // and the upload is not retried.
                        LOG.warn("Sync state of recording {} not stored", recording.getId(), e);
                    }
                }
            }
        });
    }
}
