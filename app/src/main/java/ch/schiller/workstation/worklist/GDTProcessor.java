/*
 * Turns GDT import messages into stored patients, visits and work items through ImportStore, one
 * message per call of processNextMessage. Messages are read in batches into a queue, which is
 * refilled only once it is empty and the import settings pass their check, so one batch is worked
 * off across several calls. process dispatches on the message class, and every refusal is a
 * GDTImportException. Any other runtime exception is wrapped as an unknown error for the same
 * file, so the consumer always receives a GDTImportException.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.exception.GDTImportException;
import ch.schiller.recording.gdt.importer.EGDTImportError;
import ch.schiller.recording.gdt.importer.GDTImportFileReader;
import ch.schiller.recording.gdt.importer.GDTImportFileReader.EImportFilter;
import ch.schiller.recording.gdt.importer.IGDTProcessor;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.message.GDT6302;
import ch.schiller.recording.gdt.message.GDT6311;
import ch.schiller.recording.gdt.message.GDTMessage;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Handles the GDT files addressed to this station (their names start with its device id) in the import folder that
 * the GDT settings name, one message a call: a 6301 stores or updates its patient, a 6302 order becomes a scheduled
 * work item of its patient and visit, a 6311 cancels what its patient id and acquisition time name
 * ({@link ImportStore#cancel}). A message that cannot be handled is reported as a {@link GDTImportException}; the
 * reader has removed its file already, so it blocks nothing.
 */
final class GDTProcessor implements IGDTProcessor {

    /**
     * Passed to the reader as the size of one batch.
     */
    private static final int BATCH = 10;

    private final ImportStore store = new ImportStore();
    /**
     * Messages read but not yet processed; used only by processNextMessage, which the import
     * services run one at a time.
     */
    private final Deque<GDTMessage> pending = new ArrayDeque<>();
    private final Consumer<RuntimeException> problems;

    GDTProcessor(Consumer<RuntimeException> problems) {
        this.problems = problems;
    }

    @Override
    public void processNextMessage() {
        // Looked up on each call, so changed settings apply from the next batch on.
        IGDTConfigProvider config = ServiceLookup.lookup(IGDTConfigProvider.class);
        // An empty queue with failing settings returns without reading; a queue that still holds
        // messages is worked off even after the settings start failing.
        if (pending.isEmpty() && config.isImportSettingOK()) {
            pending.addAll(new GDTImportFileReader(config, EImportFilter.DEVICE_ID).getGdtMessages(BATCH, true));
        }
        GDTMessage message = pending.poll();
        if (message == null) {
            return;
        }
        try {
            process(message);
        } catch (GDTImportException e) {
            problems.accept(e);
        } catch (RuntimeException e) {
            // Keeps the file name, and the original exception as cause, which ImportServices logs.
            GDTImportException unknown = new GDTImportException(EGDTImportError.UnknownError, message.getFilename());
            unknown.initCause(e);
            problems.accept(unknown);
        }
    }

    private void process(GDTMessage message) {
        String file = message.getFilename();
        if (message instanceof GDT6301 patient) {
            store.storePatient(patient.getPatient(), ECommInterface.GDT);
        } else if (message instanceof GDT6302 order) {
            EGDTRecordingType type = order.getRecordingType();
            // An unknown type is refused first, with its id in the error.
            if (type == EGDTRecordingType.Unknown) {
                throw new GDTImportException(EGDTImportError.InvalidExaminationType, file, type.getId());
            }
            // Refused before anything is stored, so a refused order leaves no patient, visit or
            // work item behind.
            if (!ImportStore.RECORDABLE.contains(type.getRecordingType())) {
                throw new GDTImportException(EGDTImportError.InvalidRecorderType, file, type.getId());
            }
            // Only the visit id comes from the order; the stored visit that storeVisit returns
            // replaces this one.
            Visit visit = new Visit();
            visit.setVisitId(order.getVisitId());
            visit = store.storeVisit(store.storePatient(order.getPatient(), ECommInterface.GDT), visit,
                    ECommInterface.GDT);
            // The device id is set through the details callback, which runs after storeWorkItem's
            // defaults.
            store.storeWorkItem(visit, type.getRecordingType(), ECommInterface.GDT,
                    item -> item.setDeviceId(order.getDeviceId()));
        } else if (message instanceof GDT6311 cancel) {
            // Without a time nothing can be matched, since ImportStore.cancel compares start
            // times.
            if (cancel.getAcquisitionDateTime() == null) {
                throw new GDTImportException(EGDTImportError.MissingAquisitionDate, file);
            }
            if (!store.cancel(cancel.getPatientId(), cancel.getAcquisitionDateTime())) {
                // The exam type is read from the raw text only for the error message.
                throw new GDTImportException(EGDTImportError.NoRecordingFound, file, cancel.getPatientId(),
                        examType(cancel), cancel.getAcquisitionDateTime());
            }
        } else {
            throw new GDTImportException(EGDTImportError.InvalidMessageForImporter, file, getClass().getSimpleName());
        }
    }

    /** The examination type field as the message writes it (the 6311 keeps it to itself). */
    private static String examType(GDTMessage message) {
        // Each rendered line is tested for the field id starting at its fourth character, and the
        // rest of the first such line is returned, or "" if none matches. For example, with id
        // XYZ, the line abcXYZvalue yields value.
        String id = EGDTFieldLabel.EXAM_TYPE.getId();
        return message.convertToString(Map.of()).lines().filter(line -> line.startsWith(id, 3))
                .map(line -> line.substring(3 + id.length())).findFirst().orElse("");
    }
}
