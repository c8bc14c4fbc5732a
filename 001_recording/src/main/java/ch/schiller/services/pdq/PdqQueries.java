/*
 * Holds the static query helpers the PDQ services call on their background tasks. Each call first
 * reads the EMR integration from the ServiceLookup. With GDT, it writes a query into the exchange
 * folder and blocks until the answer arrives or the timeout passes. Otherwise, it searches the
 * local patient or visit store and returns the last hit, or empty when there is none.
 */
package ch.schiller.services.pdq;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.gdt.GDTPdqFacade;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.model.EOwnerType;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

/**
 * The look-ups behind the PDQ services: with GDT integration a 6300 query answered by a 6301 file (003's
 * {@link GDTPdqFacade}); without an EMR that can be asked, the station's own store.
 */
final class PdqQueries {

    private PdqQueries() {
    }

    static Optional<Patient> byPatientId(String patientId) throws IOException {
        if (isGdt()) {
            // The GDT branch always wraps the answer with Optional.of, so it never yields empty;
            // Optional.of rejects null, so the answer's patient must be set.
            return Optional.of(askGdt(patientId, EOwnerType.Patient).getPatient());
        }
        return last(ServiceLookup.lookup(IPatientService.class).getPatientsByPatientId(patientId));
    }

    static Optional<Visit> byVisitId(String visitId) throws IOException {
        if (isGdt()) {
            GDT6301 answer = askGdt(visitId, EOwnerType.Visit);
            // The answer carries only a visit id and a patient, not a Visit, so a new visit is
            // built with that id and added to the answer's patient.
            Visit visit = new Visit();
            visit.setVisitId(answer.getVisitId());
            answer.getPatient().addVisit(visit);
            return Optional.of(visit);
        }
        return last(ServiceLookup.lookup(IVisitService.class).getVisitsByVisitId(visitId));
    }

    private static boolean isGdt() {
        return ServiceLookup.lookup(IPdqConfigProvider.class).getEmrIntegration() == EEmrIntegration.GDT;
    }

    private static GDT6301 askGdt(String ownerId, EOwnerType ownerType) throws IOException {
        IPdqConfigProvider pdq = ServiceLookup.lookup(IPdqConfigProvider.class);
        IGDTConfigProvider gdt = ServiceLookup.lookup(IGDTConfigProvider.class);
        // The folder is created before every query, so the first exchange works on a fresh
        // installation; createDirectories does nothing when it already exists.
        Files.createDirectories(pdq.getPdqDirectory());
        // A new facade is made per query, so changed folder, ids, timeout or charset apply to the
        // next look-up.
        GDTPdqFacade facade = new GDTPdqFacade(pdq.getPdqDirectory(), gdt.getEmrId(), gdt.getDeviceId());
        facade.setResponseTimeout(pdq.getPdqTimeout());
        facade.setCharset(Charset.forName(gdt.getCharset()));
        return facade.getPatientDemographics(ownerId, ownerType, gdt.getStaticFileExtension());
    }

    /** The last of the entries the store lists, the most recently added one. */
    private static <T> Optional<T> last(List<T> found) {
        // Example: three stored entries with the id give the third; no entries give empty.
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(found.size() - 1));
    }
}
