/*
 * Pulls SemaXML examination requests from the import folder into work items, one per call. When
 * the queue is empty, it is refilled with up to ten parsed requests. The head is checked against
 * the settings and against the visits already stored, and only then are its patient, visit and
 * work item stored in turn. The settings are loaded again on each call, so edits to the settings
 * file apply from the next request. A failure while checking or storing goes to the problems
 * consumer: known import errors as they are, anything else wrapped as an unknown error.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.semaxml.SemaXmlFileReader;
import ch.schiller.recording.semaxml.exception.ESemaXmlImportError;
import ch.schiller.recording.semaxml.exception.SemaXmlImportException;
import ch.schiller.recording.semaxml.model.SemaXml;
import ch.schiller.recording.semaxml.model.SemaXmlExaminationRequest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Handles the SemaXML files of the import folder that {@link SemaXmlImportSettings} names, one a call: an examination
 * request becomes a work item of its patient and visit, with its custom fields and comment. A request is refused
 * (reported as a {@link SemaXmlImportException}) without a patient id, first or last name, for a recording type that
 * no module acquires, with a custom field that is not active or a value it does not accept, or with a visit id that
 * belongs to another patient. Files that cannot be parsed are skipped (and removed) by the reader.
 */
final class SemaXmlProcessor {

    /**
     * Upper bound on requests read in one pass of the folder.
     */
    private static final int BATCH = 10;

    private final ImportStore store = new ImportStore();
    private final Deque<SemaXml> pending = new ArrayDeque<>();
    private final Consumer<RuntimeException> problems;

    SemaXmlProcessor(Consumer<RuntimeException> problems) {
        this.problems = problems;
    }

    void processNextMessage() {
        // If no settings are stored yet, load also writes the default file, so the first call
        // creates it.
        SemaXmlImportSettings settings = SemaXmlImportSettings.load();
        if (pending.isEmpty() && settings.isImportSettingOK()) {
            pending.addAll(new SemaXmlFileReader(settings.getImportDirectory()).getMessages(BATCH, true));
        }
        SemaXml request = pending.poll();
        if (request == null) {
            return;
        }
        try {
            // The check runs before any store, so a refused request stores no patient, visit or
            // work item.
            SemaXmlExaminationRequest examination = check(request, settings);
            Patient patient = store.storePatient(request.getPatient(), ECommInterface.SEMAXML);
            Visit visit = store.storeVisit(patient, request.getVisit(), ECommInterface.SEMAXML);
            // The consumer receives the new work item and copies the request's custom fields and
            // comment into it.
            store.storeWorkItem(visit, examination.getType(), ECommInterface.SEMAXML, item -> {
                item.setGenericData1(examination.getGenericData1());
                item.setGenericData2(examination.getGenericData2());
                item.setGenericData3(examination.getGenericData3());
                item.setRemark(examination.getComment());
            });
        } catch (SemaXmlImportException e) {
            // Refusals from check already carry their error code and are passed on unchanged.
            problems.accept(e);
        } catch (RuntimeException e) {
            // Any other runtime failure, such as one from storing, is reported with the unknown
            // error code and keeps its cause.
            problems.accept(new SemaXmlImportException(ESemaXmlImportError.UnknownError, e));
        }
    }

    /**
     * Throws on the first rule broken, in this order: patient id, first name, last name, recording
     * type, custom fields 1 to 3, then the owner of the visit id. Returns the examination for
     * storing.
     */
    private static SemaXmlExaminationRequest check(SemaXml request, SemaXmlImportSettings settings) {
        Patient patient = request.getPatient();
        if (patient == null || Strings.isBlank(patient.getPatientId())) {
            throw new SemaXmlImportException(ESemaXmlImportError.MissingPatientId);
        }
        if (Strings.isBlank(patient.getFirstname())) {
            throw new SemaXmlImportException(ESemaXmlImportError.MissingFirstname);
        }
        if (Strings.isBlank(patient.getLastname())) {
            throw new SemaXmlImportException(ESemaXmlImportError.MissingLastname);
        }
        SemaXmlExaminationRequest examination = request.getExamination();
        // A missing examination is refused as an unsupported type, as is any type not in
        // ImportStore.RECORDABLE.
        if (examination == null || !ImportStore.RECORDABLE.contains(examination.getType())) {
            throw new SemaXmlImportException(ESemaXmlImportError.UnsupportedRecordingType);
        }
        // Arrays.asList keeps null entries, which List.of would reject; index number - 1 maps
        // field 1 to generic data 1.
        List<String> generic = Arrays.asList(examination.getGenericData1(), examination.getGenericData2(),
                examination.getGenericData3());
        for (int number = 1; number <= 3; number++) {
            String value = generic.get(number - 1);
            // Empty or null values are skipped, so an inactive field may come empty. Example: "A"
            // in field 2 passes if field 2 lists A and B, or lists nothing. It is refused as a
            // wrong value if field 2 lists only C, and as not configured if field 2 is not listed.
            if (Strings.isNotEmpty(value)) {
                List<String> accepted = settings.getGenericFieldValues(number).orElseThrow(
                        () -> new SemaXmlImportException(ESemaXmlImportError.GenericFieldNotConfigured));
                if (!accepted.isEmpty() && !accepted.contains(value)) {
                    throw new SemaXmlImportException(ESemaXmlImportError.GenericFieldValueNotConfigured);
                }
            }
        }
        Visit visit = request.getVisit();
        // A request without a visit id is not checked here. With one, every stored visit of that
        // id must belong to this patient id: visit id V1 stored for P1 refuses a request for P2
        // with V1.
        if (visit != null && visit.getVisitId() != null) {
            for (Visit stored : ServiceLookup.lookup(IVisitService.class).getVisitsByVisitId(visit.getVisitId())) {
                if (!patient.getPatientId().equals(stored.getPatient().getPatientId())) {
                    throw new SemaXmlImportException(ESemaXmlImportError.VisitIdPatientIdMismatch);
                }
            }
        }
        return examination;
    }
}
