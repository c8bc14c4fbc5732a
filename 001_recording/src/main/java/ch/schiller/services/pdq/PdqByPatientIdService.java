/*
 * Binds the abstract patient look-up to the shared query helper, which picks GDT or the local
 * store on each call.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Patient;

import java.util.Optional;

/** The patient look-up by patient id through the EMR the settings name (see {@link IPdqConfigProvider}). */
public class PdqByPatientIdService extends AbstractPdqByPatientIdService {

    @Override
    protected Optional<Patient> query(String patientId) throws Exception {
        return PdqQueries.byPatientId(patientId);
    }
}
