/*
 * Binds the abstract visit look-up to the shared query helper, which picks GDT or the local store
 * on each call.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Visit;

import java.util.Optional;

/** The visit look-up by visit id through the EMR the settings name (see {@link IPdqConfigProvider}). */
public class PdqByVisitIdService extends AbstractPdqByVisitIdService {

    @Override
    protected Optional<Visit> query(String visitId) throws Exception {
        return PdqQueries.byVisitId(visitId);
    }
}
