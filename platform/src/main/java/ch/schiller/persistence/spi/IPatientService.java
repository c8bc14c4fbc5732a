package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.Patient;

import java.util.List;

/**
 * Keeps patients. Patients handed out are copies: changing them changes nothing stored until they are stored again.
 */
public interface IPatientService {

    /** Stores the patient's own data (not its visits), adding or replacing the patient with its id. */
    void storePatient(Patient patient);

    /**
     * Deletes what the given patient holds: each recording of each of its visits, each visit that then holds no
     * recording, and the patient if it then has no visit. A patient handed out with only some of its visits (as a
     * recording's patient is) thus loses only those.
     */
    void deletePatient(Patient patient);

    /** The patient with the id (UUID) with all its visits and recordings, or null. */
    Patient getPatient(String id);

    /** The patients with the given patient id, each with all its visits and recordings. */
    List<Patient> getPatientsByPatientId(String patientId);

    /** All patients, each with all its visits and recordings. */
    List<Patient> getAllPatients();
}
