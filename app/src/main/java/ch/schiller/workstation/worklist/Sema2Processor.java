/*
 * Turns SEMA2 import files into work items, one message per call. When the queue is empty, the
 * reader refills it with up to ten patient messages. Each call takes the head and stores its
 * patient, then its first visit, then a work item without a recording type, in that order because
 * each store takes the result of the one before. A failure is passed to the problems consumer
 * instead of leaving the call, so a caller that polls keeps running.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.sema2.ISema2ConfigProvider;
import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.importer.ISema2Processor;
import ch.schiller.recording.sema2.importer.Sema2ImportFileReader;
import ch.schiller.recording.sema2.message.Sema2PatientMessage;

import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

/**
 * Handles the SEMA2 import files ({@code *imp}) of the import folder that the SEMA2 settings name, one a call: each
 * becomes a work item of its patient and visit (the case number is the visit id). SEMA2 import files name no
 * recording type, so the work item's type is chosen when it is started. A file that cannot be read is skipped (and
 * removed) by the reader; one that cannot be stored is reported.
 */
final class Sema2Processor implements ISema2Processor {

    /**
     * The most messages read from the folder in one pass; the queue is refilled only when empty,
     * so at most this many are held between reads.
     */
    private static final int BATCH = 10;

    private final ImportStore store = new ImportStore();
    private final Deque<Sema2PatientMessage> pending = new ArrayDeque<>();
    private final Consumer<RuntimeException> problems;

    Sema2Processor(Consumer<RuntimeException> problems) {
        this.problems = problems;
    }

    @Override
    public void processNextMessage() {
        // Looked up on every call, so a changed setting applies at the next refill; a bad setting
        // stops refills, but messages already queued are still handled.
        ISema2ConfigProvider config = ServiceLookup.lookup(ISema2ConfigProvider.class);
        if (pending.isEmpty() && config.isImportSettingOK()) {
            pending.addAll(new Sema2ImportFileReader(Paths.get(config.getImportDirectory()),
                    Charset.forName(config.getCharset())).getPatientMessages(BATCH, true));
        }
        Sema2PatientMessage message = pending.poll();
        if (message == null) {
            return;
        }
        try {
            Patient imported = message.getPatient();
            Patient patient = store.storePatient(imported, ECommInterface.SEMA2);
            // Only the first visit of the imported patient is used; a patient without visits fails
            // here with a runtime exception that is reported below. The empty consumer adds
            // nothing to the work item.
            store.storeWorkItem(store.storeVisit(patient, imported.getVisits().get(0), ECommInterface.SEMA2),
                    ERecordingType.Unknown, ECommInterface.SEMA2, item -> { });
        } catch (RuntimeException e) {
            // Wraps the cause with the message's file path so that the report names the file.
            problems.accept(new Sema2Exception("Sema2 Import for file [" + message.getFilePath() + "] failed", e));
        }
    }
}
