/*
 * Serves five persistence interfaces from one in-memory Index that stores entities without links
 * and keeps the patient–visit and visit–recording links as id maps. Writes go through the put
 * methods, which store detached copies and add a missing visit or patient along the way, and then
 * save the whole index. Reads rebuild linked copies through the assemble methods. The constructor
 * reloads the index, adds recordings found only as files, reads the audit trail, and saves only if
 * files were added. Every public method is synchronized on the store, and recording files are
 * named, written and deleted through the storage manager.
 */
package ch.schiller.persistence.local;

import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessage.EAuditAction;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The station's store of patients, visits, recordings, work items and the audit trail. It keeps them in memory and
 * saves them in its folder in the data folder after every change: the index ({@code store.ser}, Java serialization)
 * and the audit trail ({@code audit.log}, one line a message). The data of each recording is its SEMA3 file, kept by
 * the storage manager. When it is made the store reloads itself: from the index, and from every SEMA3 file in the
 * storage folder that the index does not know (with the recording, visit and patient the file holds).
 * <p>
 * Everything handed out and taken in is copied, so callers never share objects with the store. A recording is handed
 * out with its visit and patient, where the patient holds only that visit and the visit only that recording.
 */
public class LocalStore implements IPatientService, IVisitService, IRecordingService, IWorkItemService,
        IAuditMessageService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalStore.class);
    private static final String INDEX_FILE = "store.ser";
    private static final String AUDIT_FILE = "audit.log";

    /**
     * Null start times sort after all others; getAllRecordings reverses this order, so there they
     * come first.
     */
    private static final Comparator<Recording> BY_START = Comparator.comparing(Recording::getStartTime,
            Comparator.nullsLast(Comparator.naturalOrder()));

    private final Path folder;
    private final LocalStorageManager storageManager;
    /**
     * Rebuilt from audit.log on reload and appended to by storeAuditMessage; it is not part of the
     * saved index.
     */
    private final List<AuditMessage> auditMessages = new ArrayList<>();
    /**
     * Replaced as a whole on reload; all other access goes through the synchronized methods.
     */
    private Index index = new Index();

    /** The index as saved: each entity on its own, without its links, which are kept as ids. */
    private static final class Index implements Serializable {
        /**
         * The index is read back with Java serialization, so a changed class shape can make an
         * existing store.ser unreadable, and reload then starts from an empty index.
         */
        private static final long serialVersionUID = 1L;
        private final Map<String, Patient> patients = new LinkedHashMap<>();
        private final Map<String, Visit> visits = new LinkedHashMap<>();
        /**
         * Maps a visit id to its patient id, so a visit belongs to exactly one patient.
         */
        private final Map<String, String> patientOfVisit = new LinkedHashMap<>();
        private final Map<String, Recording> recordings = new LinkedHashMap<>();
        /**
         * Maps a recording id to its visit id. The LinkedHashMaps keep insertion order, which sets
         * the order in which patients are listed and visits are added to an assembled patient.
         */
        private final Map<String, String> visitOfRecording = new LinkedHashMap<>();
        /**
         * Keyed by job id, which storeWorkItem numbers on from the largest key.
         */
        private final Map<Long, WorkItem> workItems = new LinkedHashMap<>();
    }

    /**
     * The store of a data folder: it keeps its files in the folder {@code store} and the recording files in the
     * folder {@code recordings}.
     */
    public LocalStore(Path dataFolder) {
        this(dataFolder.resolve("store"), new LocalStorageManager(dataFolder.resolve("recordings")));
    }

    public LocalStore(Path folder, LocalStorageManager storageManager) {
        this.folder = Objects.requireNonNull(folder);
        this.storageManager = Objects.requireNonNull(storageManager);
        // Loading happens in the constructor, so a failure to list the storage folder aborts
        // construction.
        reload();
    }

    /** The storage manager that keeps the recording files. */
    public LocalStorageManager getStorageManager() {
        return storageManager;
    }

    // ---------------------------------------------------------------------------------------------- loading, saving

    private synchronized void reload() {
        Path indexFile = folder.resolve(INDEX_FILE);
        if (Files.isRegularFile(indexFile)) {
            // ClassCastException is caught as well, for a file that holds some other object.
            try (InputStream in = Files.newInputStream(indexFile); ObjectInputStream objects = new ObjectInputStream(in)) {
                index = (Index) objects.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                LOG.error("The store index {} cannot be read; the store is rebuilt from the recording files", indexFile, e);
                // Only recording files are read back after this, so patients without recordings
                // and all work items of the unreadable index are not recovered.
                index = new Index();
            }
        }
        // The index must be loaded first, because the files it already names are skipped.
        int added = addUnknownRecordingFiles();
        loadAuditTrail();
        // The index file is written only when something was added, so a plain start leaves it
        // untouched.
        if (added > 0) {
            save();
        }
    }

    /** Adds the recordings of the SEMA3 files the index does not know. */
    private int addUnknownRecordingFiles() {
        Path storage = storageManager.getFolder();
        if (!Files.isDirectory(storage)) {
            return 0;
        }
        // Collects the names of the SEMA3 files that indexed recordings already list; these files
        // are not read.
        Set<String> known = new HashSet<>();
        for (Recording recording : index.recordings.values()) {
            recording.getRecordingFilesByFileFormat(EFileFormat.SEMA3).forEach(f -> known.add(f.getFileName()));
        }
        int added = 0;
        SemaFileLoader loader = new SemaFileLoader(EValidationStrength.Weak);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(storage, "*." + EFileFormat.SEMA3.getExtension())) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (known.contains(name)) {
                    continue;
                }
                try {
                    Recording recording = loader.loadFile(file, RecordingData.class).getRecording();
                    // A file without a visit and patient cannot be linked, and a file whose
                    // recording id is already indexed would replace that recording, so both are
                    // skipped with a warning.
                    if (recording.getVisit() == null || recording.getVisit().getPatient() == null
                            || index.recordings.containsKey(recording.getId())) {
                        LOG.warn("Recording file {} is not added to the store: no patient, or its recording is known", file);
                        continue;
                    }
                    // If the file's own recording does not name this file as its SEMA3 file, the
                    // name is added, so the next reload counts the file as known and does not read
                    // it again.
                    if (recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3) == null
                            || !name.equals(recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3).getFileName())) {
                        recording.addRecordingFile(new RecordingFile(EFileFormat.SEMA3, name));
                    }
                    // putRecording also stores the file's visit and patient when their ids are not
                    // indexed yet; ones already known are kept as they are.
                    putRecording(recording);
                    added++;
                } catch (IOException e) {
                    // A file that cannot be read is only logged, and the other files are still
                    // added.
                    LOG.warn("Recording file {} cannot be read", file, e);
                }
            }
        } catch (IOException e) {
            // A failure to list the folder, unlike a failure to read one file, aborts the load.
            throw new UncheckedIOException(e);
        }
        return added;
    }

    private synchronized void save() {
        try {
            Files.createDirectories(folder);
            // The whole index goes to a temporary file in the same folder and is then moved over
            // store.ser atomically, so a reader or a crash sees either the old or the new index,
            // never a partial one.
            Path temp = Files.createTempFile(folder, INDEX_FILE, ".tmp");
            try (OutputStream out = Files.newOutputStream(temp); ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(index);
            }
            Files.move(temp, folder.resolve(INDEX_FILE), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("The store cannot be saved in " + folder, e);
        }
    }

    private void loadAuditTrail() {
        // Cleared first so that a reload does not duplicate messages.
        auditMessages.clear();
        Path file = folder.resolve(AUDIT_FILE);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // The limit -1 keeps trailing empty fields, so a line whose last fields are empty
                // still has seven parts. A line with fewer parts is skipped without a log entry.
                String[] parts = line.split("\t", -1);
                if (parts.length < 7) {
                    continue;
                }
                try {
                    // The fields are the time, the action and five texts, and each empty text is
                    // read as null; a bad time or an unknown action skips only that line.
                    auditMessages.add(new AuditMessage(ZonedDateTime.parse(parts[0]), EAuditAction.valueOf(parts[1]),
                            emptyToNull(parts[2]), emptyToNull(parts[3]), emptyToNull(parts[4]), emptyToNull(parts[5]),
                            emptyToNull(parts[6])));
                } catch (DateTimeParseException | IllegalArgumentException e) {
                    LOG.warn("Audit line skipped: {}", line);
                }
            }
        } catch (IOException e) {
            // All lines are read at once, so after a read error the trail stays empty.
            LOG.error("The audit trail {} cannot be read", file, e);
        }
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    // ---------------------------------------------------------------------------------------------- copies

    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T copy(T object) {
        // Makes a deep copy by serializing and reading back. Everything the object reaches is
        // copied with it, so a copy never shares state with the caller or the index.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // A class just written by this program that cannot be found on reading is reported as
            // an illegal state rather than as an I/O error.
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the patient without its visits. */
    private static Patient detach(Patient patient) {
        // The copy is taken first and its links are cleared afterwards, so the caller's patient
        // keeps its visits.
        Patient copy = copy(patient);
        copy.getVisits().clear();
        return copy;
    }

    /** A copy of the visit without its patient and recordings. */
    private static Visit detach(Visit visit) {
        Visit copy = copy(visit);
        copy.setPatient(null);
        copy.getRecordings().clear();
        return copy;
    }

    /** A copy of the recording without its visit. */
    private static Recording detach(Recording recording) {
        Recording copy = copy(recording);
        copy.setVisit(null);
        return copy;
    }

    /** A copy of the stored visit (with its stored patient) that holds the given recordings. */
    private Visit assembleVisit(String visitId, List<Recording> recordings, Patient patient) {
        // Each call returns new copies. The visit is added to the given patient, and its
        // recordings are added in start-time order, with null start times last.
        Visit visit = copy(index.visits.get(visitId));
        patient.addVisit(visit);
        recordings.stream().sorted(BY_START).forEach(r -> visit.addRecording(copy(r)));
        return visit;
    }

    private Patient assemblePatient(String patientId) {
        // Scans every visit link and, for each visit, every recording link, so the cost grows with
        // the number of visits times the number of recordings.
        Patient patient = copy(index.patients.get(patientId));
        for (Map.Entry<String, String> entry : index.patientOfVisit.entrySet()) {
            if (entry.getValue().equals(patientId)) {
                assembleVisit(entry.getKey(), recordingsOfVisit(entry.getKey()), patient);
            }
        }
        return patient;
    }

    private List<Recording> recordingsOfVisit(String visitId) {
        List<Recording> result = new ArrayList<>();
        index.visitOfRecording.forEach((recordingId, vId) -> {
            if (vId.equals(visitId)) {
                result.add(index.recordings.get(recordingId));
            }
        });
        return result;
    }

    private Recording assembleRecording(String recordingId) {
        Recording stored = index.recordings.get(recordingId);
        // An unknown id gives null instead of an exception.
        if (stored == null) {
            return null;
        }
        String visitId = index.visitOfRecording.get(recordingId);
        // The patient and visit copies hold only this one recording, and get(0) returns it because
        // the list passed in has a single element.
        Patient patient = copy(index.patients.get(index.patientOfVisit.get(visitId)));
        Visit visit = assembleVisit(visitId, List.of(stored), patient);
        return visit.getRecordings().get(0);
    }

    // ---------------------------------------------------------------------------------------------- entities

    private void putPatient(Patient patient) {
        if (patient.getId() == null) {
            // The id is set on the caller's object, so the caller sees the new id. The index holds
            // a detached copy, which is replaced whole when the same id is stored again.
            patient.setId(UUID.randomUUID().toString());
        }
        index.patients.put(patient.getId(), detach(patient));
    }

    private void putVisit(Visit visit) {
        Patient patient = Objects.requireNonNull(visit.getPatient(), "The visit has no patient");
        // A patient that is already indexed is not updated from the visit; only storePatient
        // changes it.
        if (!index.patients.containsKey(patient.getId())) {
            putPatient(patient);
        }
        if (visit.getId() == null) {
            visit.setId(UUID.randomUUID().toString());
        }
        index.visits.put(visit.getId(), detach(visit));
        // Storing a visit again under another patient moves the link, because the map holds one
        // patient per visit.
        index.patientOfVisit.put(visit.getId(), patient.getId());
    }

    private void putRecording(Recording recording) {
        Visit visit = Objects.requireNonNull(recording.getVisit(), "The recording has no visit");
        // Likewise, a visit that is already indexed is not updated from the recording.
        if (!index.visits.containsKey(visit.getId())) {
            putVisit(visit);
        }
        if (recording.getId() == null) {
            recording.setId(UUID.randomUUID().toString());
        }
        index.recordings.put(recording.getId(), detach(recording));
        // The recording's own SEMA3 and PDF entries go into the copy, so they must be added before
        // this call.
        index.visitOfRecording.put(recording.getId(), visit.getId());
    }

    private void removeRecording(String recordingId) {
        // The files are deleted here, before the caller saves the index.
        Recording stored = index.recordings.remove(recordingId);
        index.visitOfRecording.remove(recordingId);
        if (stored != null) {
            for (RecordingFile file : stored.getRecordingFiles()) {
                storageManager.deleteFile(file);
            }
        }
    }

    @Override
    public synchronized void storePatient(Patient patient) {
        putPatient(patient);
        save();
    }

    @Override
    public synchronized void deletePatient(Patient patient) {
        // Only the visits and recordings that the given patient object holds are removed. A visit
        // goes only when no indexed recording of it is left, and the patient only when no visit is
        // left. If a visit in the index has recordings A and B but the patient lists only A, then
        // B, the visit and the patient all stay.
        for (Visit visit : patient.getVisits()) {
            for (Recording recording : visit.getRecordings()) {
                removeRecording(recording.getId());
            }
            if (recordingsOfVisit(visit.getId()).isEmpty()) {
                index.visits.remove(visit.getId());
                index.patientOfVisit.remove(visit.getId());
            }
        }
        if (!index.patientOfVisit.containsValue(patient.getId())) {
            index.patients.remove(patient.getId());
        }
        save();
    }

    @Override
    public synchronized Patient getPatient(String id) {
        return index.patients.containsKey(id) ? assemblePatient(id) : null;
    }

    @Override
    public synchronized List<Patient> getPatientsByPatientId(String patientId) {
        // Matches the patient's patientId field, not the store id. Several stored patients can
        // share one, and a null argument matches those without one.
        return index.patients.values().stream().filter(p -> Objects.equals(p.getPatientId(), patientId))
                .map(p -> assemblePatient(p.getId())).collect(Collectors.toList());
    }

    @Override
    public synchronized List<Patient> getAllPatients() {
        return index.patients.keySet().stream().map(this::assemblePatient).collect(Collectors.toList());
    }

    @Override
    public synchronized void storeVisit(Visit visit) {
        putVisit(visit);
        save();
    }

    @Override
    public synchronized Visit getVisit(String id) {
        if (!index.visits.containsKey(id)) {
            return null;
        }
        // The patient copy gets only this visit, not its other visits.
        Patient patient = copy(index.patients.get(index.patientOfVisit.get(id)));
        return assembleVisit(id, recordingsOfVisit(id), patient);
    }

    @Override
    public synchronized List<Visit> getVisitsByVisitId(String visitId) {
        // Matches the visitId field, not the store id; each match is assembled as getVisit does
        // it.
        return index.visits.values().stream().filter(v -> Objects.equals(v.getVisitId(), visitId))
                .map(v -> getVisit(v.getId())).collect(Collectors.toList());
    }

    @Override
    public synchronized void storeRecording(Recording recording, RecordingData recordingData) throws IOException {
        // The id is set before writing because the storage manager names the new SEMA3 file after
        // it. The data is written before putRecording, so the stored copy already lists the file.
        Objects.requireNonNull(recording.getVisit(), "The recording has no visit");
        Objects.requireNonNull(recording.getVisit().getPatient(), "The recording's visit has no patient");
        if (recording.getId() == null) {
            recording.setId(UUID.randomUUID().toString());
        }
        writeData(recording, recordingData);
        putRecording(recording);
        save();
    }

    /** Writes the data as the recording's SEMA3 file, adding the file to the recording if it has none. */
    private void writeData(Recording recording, RecordingData recordingData) throws IOException {
        // Without data nothing is written and the recording keeps its file entries as they are.
        if (recordingData == null) {
            return;
        }
        RecordingFile file = recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        // An existing SEMA3 entry is reused, so the same file is overwritten; only a recording
        // without one gets a new name.
        if (file == null) {
            file = storageManager.createRecordingFile(recording, EFileFormat.SEMA3);
            recording.addRecordingFile(file);
            // When the data's own recording is a different object, it gets the entry too, so the
            // written file names itself and a later reload treats it as known.
            if (recordingData.getRecording() != null && recordingData.getRecording() != recording) {
                recordingData.getRecording().addRecordingFile(file);
            }
        }
        new SemaFileWriter().storeFile(storageManager.getLocalStoragePath(file), recordingData);
    }

    @Override
    public synchronized void updateRecording(Recording recording, RecordingData recordingData, Path pdfReport)
            throws IOException {
        // Only stored recordings can be updated; new ones go through storeRecording.
        if (!index.recordings.containsKey(recording.getId())) {
            throw new IllegalArgumentException("Recording " + recording.getId() + " is not stored");
        }
        writeData(recording, recordingData);
        if (pdfReport != null) {
            // Each report gets a new numbered PDF name, so earlier reports are kept.
            RecordingFile pdf = storageManager.createRecordingFile(recording, EFileFormat.PDF);
            Path target = storageManager.getLocalStoragePath(pdf);
            Files.createDirectories(target.getParent());
            Files.copy(pdfReport, target, StandardCopyOption.REPLACE_EXISTING);
            recording.addRecordingFile(pdf);
        }
        // The old visit link is read before the copy is replaced, to tell whether the recording
        // has moved to another visit.
        String visitId = index.visitOfRecording.get(recording.getId());
        index.recordings.put(recording.getId(), detach(recording));
        // A null visit keeps the old link. A different visit id relinks the recording through
        // putRecording, which stores that visit if it is unknown.
        if (recording.getVisit() != null && !Objects.equals(recording.getVisit().getId(), visitId)) {
            putRecording(recording);
        }
        save();
    }

    @Override
    public synchronized Recording getRecording(String id) {
        return assembleRecording(id);
    }

    @Override
    public synchronized List<Recording> getAllRecordings() {
        // Lists the newest first; recordings without a start time come before all others, because
        // BY_START puts them last.
        return index.recordings.values().stream().sorted(BY_START.reversed())
                .map(r -> assembleRecording(r.getId())).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------------------------------------- work items

    @Override
    public synchronized Long storeWorkItem(WorkItem workItem) {
        if (workItem.getJobId() == null) {
            // The next job id is one above the largest stored id, or 1 when there is none: with
            // ids 3 and 7 the new item gets 8. The id is set on the caller's object as well.
            long next = index.workItems.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            workItem.setJobId(next);
        }
        index.workItems.put(workItem.getJobId(), copy(workItem));
        save();
        return workItem.getJobId();
    }

    @Override
    public synchronized WorkItem getWorkItemByJobId(Long jobId) {
        // A null job id gives null without a lookup.
        WorkItem item = jobId == null ? null : index.workItems.get(jobId);
        return item == null ? null : copy(item);
    }

    @Override
    public synchronized List<WorkItem> getWorkItems() {
        // Lists the oldest start first and missing start times last, each item as a copy.
        return index.workItems.values().stream()
                .sorted(Comparator.comparing(WorkItem::getStartTime, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(LocalStore::copy).collect(Collectors.toList());
    }

    @Override
    public synchronized List<WorkItem> getWorkItems(EWorkItemState... states) {
        // EnumSet.copyOf throws on an empty collection, hence the separate empty case, which
        // yields an empty list rather than all items.
        Set<EWorkItemState> wanted = states.length == 0 ? EnumSet.noneOf(EWorkItemState.class)
                : EnumSet.copyOf(Arrays.asList(states));
        return getWorkItems().stream().filter(w -> wanted.contains(w.getState())).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean updateWorkItemState(String deviceId, Long jobId, EWorkItemState state) {
        WorkItem item = jobId == null ? null : index.workItems.get(jobId);
        if (item == null) {
            return false;
        }
        // The stored item itself is changed, not a copy, and the device id is overwritten even
        // when it is null.
        item.setState(state);
        item.setDeviceId(deviceId);
        save();
        return true;
    }

    // ---------------------------------------------------------------------------------------------- audit trail

    @Override
    public synchronized void storeAuditMessage(AuditMessage message) {
        // The message is kept in memory before the write, so it stays there even if writing fails.
        auditMessages.add(message);
        try {
            Files.createDirectories(folder);
            // Appended as the message's string form on one line; loadAuditTrail reads it back only
            // if that form is the seven tab-separated fields it expects.
            Files.writeString(folder.resolve(AUDIT_FILE), message + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("The audit trail cannot be written", e);
        }
    }
}
