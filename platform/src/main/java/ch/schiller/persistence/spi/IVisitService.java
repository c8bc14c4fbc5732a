package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.Visit;

import java.util.List;

/** Keeps visits. Visits handed out are copies, with their patient and with only their own recordings. */
public interface IVisitService {

    /**
     * Stores the visit's own data (not its recordings) for its patient, adding or replacing the visit with its id.
     * The visit must have a patient; a patient not stored yet is stored with it.
     */
    void storeVisit(Visit visit);

    /** The visit with the id (UUID), or null. */
    Visit getVisit(String id);

    /** The visits with the given visit id. */
    List<Visit> getVisitsByVisitId(String visitId);
}
