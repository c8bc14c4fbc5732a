/*
 * Writes imported patients, visits and work items through the persistence services, looked up on
 * each call, and cancels orders on request. storePatient and storeVisit merge field by field,
 * copying only the values the import carries, so a sparse message never blanks stored data. An
 * order runs storePatient, then storeVisit with the returned patient, then storeWorkItem with the
 * returned visit. cancel matches open work items and stored recordings by patient id and start
 * second. Every work item stored or cancelled is published when a message service is registered.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.utils.DomainModelHelpers;
import ch.schiller.workstation.recording.RecordingWiring;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stores what the order imports bring, through the persistence services: a patient is merged into the stored patient
 * with the same patient id (or added), a visit into that patient's visit with the same visit id (or added), and an
 * order becomes a scheduled work item of the visit. Each new or changed work item is announced on the message bus.
 */
final class ImportStore {

    /** The recording types the modules acquire; orders for other types are refused. */
    static final Set<ERecordingType> RECORDABLE = EnumSet.of(ERecordingType.RestingECG, ERecordingType.RestingRhythm,
            ERecordingType.ExerciseECG, ERecordingType.SaECG, ERecordingType.Spirometry);

    /**
     * The states that count as open; only items in these states are replaced by a new order or
     * cancelled by a cancel message.
     */
    private static final Set<EWorkItemState> OPEN = EnumSet.of(EWorkItemState.Off, EWorkItemState.Scheduled);

    /** Stores the patient's data; returns the stored patient with its visits. */
    Patient storePatient(Patient imported, ECommInterface source) {
        IPatientService patients = ServiceLookup.lookup(IPatientService.class);
        // Only the first stored patient with the id is merged into; any others with the same id
        // are left as they are.
        Patient patient = patients.getPatientsByPatientId(imported.getPatientId()).stream().findFirst().orElse(null);
        if (patient == null) {
            patient = new Patient();
            patient.setPatientId(imported.getPatientId());
            // The source is set only when the patient is created, so a later import through
            // another interface keeps the first source.
            patient.setDataSourceFlag(source.ordinal());
        }
        set(imported.getAlternatePatientId(), patient::setAlternatePatientId);
        set(imported.getFirstname(), patient::setFirstname);
        set(imported.getLastname(), patient::setLastname);
        patient.setBirthdate(DomainModelHelpers.mergeDate(patient.getBirthdate(), imported.getBirthdate()));
        set(imported.getHeight(), patient::setHeight);
        set(imported.getWeight(), patient::setWeight);
        set(imported.getGender() == EGender.Undefined ? null : imported.getGender(), patient::setGender);
        set(imported.getEthnicity() == EEthnicity.Undefined ? null : imported.getEthnicity(), patient::setEthnicity);
        set(imported.getPacemaker() == EPacemaker.Unknown ? null : imported.getPacemaker(), patient::setPacemaker);
        set(imported.getComment(), patient::setComment);
        patients.storePatient(patient);
        return patient;
    }

    /** Stores the visit (null: a new one) for the stored patient; returns the stored visit. */
    Visit storeVisit(Patient patient, Visit imported, ECommInterface source) {
        // A null visit or one without an id always gives a new visit; otherwise the patient's
        // visit with that id is reused if there is one.
        Visit visit = imported == null || imported.getVisitId() == null ? null
                : patient.getVisitByVisitId(imported.getVisitId());
        if (visit == null) {
            visit = new Visit();
            visit.setDataSourceFlag(source.ordinal());
        }
        if (imported != null) {
            set(imported.getVisitId(), visit::setVisitId);
            set(imported.getLocation(), visit::setLocation);
            set(imported.getStartTime(), visit::setStartTime);
            set(imported.getComment(), visit::setComment);
            // Physician names are copied only into responsible persons the stored visit already
            // has; none is created here.
            name(imported.getReferringPhysician(), visit.getReferringPhysician());
            name(imported.getAttendingPhysician(), visit.getAttendingPhysician());
            name(imported.getConsultingPhysician(), visit.getConsultingPhysician());
        }
        patient.addVisit(visit);
        ServiceLookup.lookup(IVisitService.class).storeVisit(visit);
        return visit;
    }

    /**
     * Stores a scheduled work item of the visit (an open one of the same visit and type is replaced) and announces it.
     */
    WorkItem storeWorkItem(Visit visit, ERecordingType type, ECommInterface source, Consumer<WorkItem> details) {
        IWorkItemService workItems = ServiceLookup.lookup(IWorkItemService.class);
        WorkItem item = new WorkItem();
        // The first open item with the same visit id and recording type lends its job id, which is
        // how that open order is replaced instead of duplicated.
        workItems.getWorkItems(OPEN.toArray(EWorkItemState[]::new)).stream()
                .filter(w -> w.getVisit() != null && w.getVisit().getId().equals(visit.getId())
                        && w.getRecordingType() == type)
                .findFirst().ifPresent(w -> item.setJobId(w.getJobId()));
        item.setVisit(visit);
        item.setRecordingType(type);
        item.setSourceType(source);
        item.setState(EWorkItemState.Scheduled);
        // Without a visit start time, the order is planned for now.
        item.setStartTime(visit.getStartTime() != null ? visit.getStartTime() : ZonedDateTime.now());
        // The details run after the defaults, so they can overwrite any of them.
        details.accept(item);
        workItems.storeWorkItem(item);
        announce(item);
        return item;
    }

    /**
     * Cancels what a cancel message names by patient id and time (to the second; the recording type is not
     * compared): open work items planned then are cancelled, and recordings started then are rejected, with their
     * work items cancelled.
     *
     * @return false if nothing matched
     */
    boolean cancel(String patientId, ZonedDateTime time) {
        IWorkItemService workItems = ServiceLookup.lookup(IWorkItemService.class);
        boolean found = false;
        // Work items add to found only when the service accepted their cancellation.
        for (WorkItem item : workItems.getWorkItems(OPEN.toArray(EWorkItemState[]::new))) {
            if (item.getPatient() != null && Objects.equals(item.getPatient().getPatientId(), patientId)
                    && sameSecond(item.getStartTime(), time)) {
                found |= cancel(item.getJobId());
            }
        }
        // Recordings of every patient with the id are checked, whatever their state. A match
        // counts as found even when its work item cannot be cancelled.
        for (Patient patient : ServiceLookup.lookup(IPatientService.class).getPatientsByPatientId(patientId)) {
            for (Visit visit : patient.getVisits()) {
                for (Recording recording : visit.getRecordings()) {
                    if (sameSecond(recording.getStartTime(), time)) {
                        recording.setRecordingState(ERecordingState.Rejected);
                        // A failing update surfaces as UncheckedIOException, which GDTProcessor
                        // reports as an unknown error; items already cancelled stay cancelled.
                        update(recording);
                        cancel(recording.getJobId());
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    private boolean cancel(Long jobId) {
        IWorkItemService workItems = ServiceLookup.lookup(IWorkItemService.class);
        WorkItem item = workItems.getWorkItemByJobId(jobId);
        // A missing item or a refused state change means nothing was cancelled, and nothing is
        // published.
        if (item == null || !workItems.updateWorkItemState(item.getDeviceId(), jobId, EWorkItemState.Cancelled)) {
            return false;
        }
        // Read again, so the message carries the stored Cancelled state.
        announce(workItems.getWorkItemByJobId(jobId));
        return true;
    }

    private static void update(Recording recording) {
        try {
            RecordingWiring.update(recording, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void announce(WorkItem item) {
        // Without a registered message service, nothing is published and no error results.
        ServiceLookup.lookupOptional(IMessageService.class)
                .ifPresent(bus -> bus.publish(MessageFactory.createWorkItemChangedMessage(item)));
    }

    private static boolean sameSecond(ZonedDateTime a, ZonedDateTime b) {
        // Instants are compared, so zones don't matter: 10:00:00.400+01:00 and 09:00:00.900Z are
        // the same second, while 09:00:00.900Z and 09:00:01.100Z are not. A null on either side
        // never matches.
        return a != null && b != null
                && a.toInstant().truncatedTo(ChronoUnit.SECONDS).equals(b.toInstant().truncatedTo(ChronoUnit.SECONDS));
    }

    private static void name(ResponsiblePerson imported, ResponsiblePerson stored) {
        if (imported != null && imported.getName() != null && stored != null) {
            stored.setName(imported.getName());
        }
    }

    /**
     * Null means the import lacks the field, so the stored value is kept.
     */
    private static <T> void set(T value, Consumer<T> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }
}
