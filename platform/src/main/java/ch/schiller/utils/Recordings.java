/*
 * Decides whether a recording was made without identifying the patient, and gives such a recording
 * the ids and last name it lacks. isEmergencyRecording only reads the recording. fillEmergencyInfo
 * changes the recording, its visit and its patient in place, and needs both visit and patient to
 * be present. After fillEmergencyInfo runs, the emergency flag alone makes isEmergencyRecording
 * true, even though the ids are no longer blank.
 */
package ch.schiller.utils;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Rules on recordings. An emergency recording is one made without identifying the patient: it is flagged as an
 * emergency, or neither its patient id nor its visit id is given. Before it is stored it gets ids made from its start
 * time, so that it can be found and assigned to the right patient later.
 */
public final class Recordings {

    /** The start of the patient id (and visit id) made for an emergency recording. */
    public static final String EMERGENCY_ID_PREFIX = "EMERGENCY-";

    /** The last name given to the patient of an emergency recording that has none. */
    public static final String EMERGENCY_LASTNAME = "Emergency";

    /**
     * Ids resolve only to the second, so two emergency recordings starting within the same second
     * get the same id.
     */
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private Recordings() {
    }

    /** True if the recording is an emergency recording (see the class description). */
    public static boolean isEmergencyRecording(Recording recording) {
        // A null recording counts as not an emergency.
        if (recording == null) {
            return false;
        }
        // Any non-zero flag value counts, not only 1.
        if (recording.getEmergency() != 0) {
            return true;
        }
        Visit visit = recording.getVisit();
        Patient patient = visit == null ? null : visit.getPatient();
        // Both ids must be blank. A recording with a patient id but no visit id, or the reverse,
        // is not an emergency.
        return (patient == null || Strings.isBlank(patient.getPatientId()))
                && (visit == null || Strings.isBlank(visit.getVisitId()));
    }

    /**
     * Marks the recording as an emergency and gives the patient and visit what they lack: the patient id
     * {@code EMERGENCY-<yyyyMMdd-HHmmss>} (recording start in the station's time zone, or now without a start), the
     * same visit id, and the last name "Emergency". Values that are given stay. The recording must have a visit with a
     * patient.
     */
    public static void fillEmergencyInfo(Recording recording) {
        // The flag is set even when ids already exist, so values that were given stay but the
        // recording is still marked.
        recording.setEmergency((byte) 1);
        Visit visit = recording.getVisit();
        // A recording without a visit, or a visit without a patient (dereferenced below), throws
        // NullPointerException.
        Patient patient = visit.getPatient();
        ZonedDateTime start = recording.getStartTime() == null ? ZonedDateTime.now() : recording.getStartTime();
        // One id serves both patient and visit. For example, a start at 09:15:30 station time
        // gives "EMERGENCY-" plus the date and "-091530".
        String id = EMERGENCY_ID_PREFIX + ID_TIME.format(start.withZoneSameInstant(ZoneId.systemDefault()));
        if (Strings.isBlank(patient.getPatientId())) {
            patient.setPatientId(id);
        }
        if (Strings.isBlank(visit.getVisitId())) {
            visit.setVisitId(id);
        }
        if (Strings.isBlank(patient.getLastname())) {
            patient.setLastname(EMERGENCY_LASTNAME);
        }
    }
}
