/*
 * Checks SemaXmlFileReader against files in a temporary folder. The reader reads only files ending
 * in .xml, in any letter case, oldest modification time first, up to the requested count, and
 * removes each file it handled when asked to, while other files stay. The fields of an examination
 * request land in patient, visit and examination. Files that do not parse or that declare an
 * entity give no message. A folder that cannot be listed raises a SemaXmlImportException with a
 * translated text.
 */
package ch.schiller.recording.semaxml;

import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.semaxml.exception.ESemaXmlImportError;
import ch.schiller.recording.semaxml.exception.SemaXmlImportException;
import ch.schiller.recording.semaxml.model.ESemaXmlType;
import ch.schiller.recording.semaxml.model.SemaXml;
import ch.schiller.recording.semaxml.model.SemaXmlExaminationRequest;
import ch.schiller.utils.DomainModelHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SemaXmlFileReaderTest {

    /**
     * JUnit creates a fresh empty folder for each test method and removes it afterwards, so the
     * files of one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Writes the text and then backdates the file's last-modified time by the given minutes, which
     * is how the tests control the reading order; the long literal keeps the product in long
     * arithmetic, e.g. 3 minutes is 180000 ms before now.
     */
    private Path write(String name, int minutesOld, String text) throws IOException {
        Path file = Files.writeString(dir.resolve(name), text);
        return Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesOld * 60_000L));
    }

    /** Examination requests with patient and visit, oldest first, deleted once read. */
    @Test
    void readsExaminationRequestsOldestFirstAndDeletesThem() throws IOException {
        // Two minutes old, so it is the oldest .xml file and the only one returned by the first
        // call with a limit of one; its height and its +02:00 start time are checked below in
        // their converted forms.
        write("order.xml", 2, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><semaxml type=\"EXAMREQ\"><patient>"
                + "<patientId>P-0042</patientId><gender>Female</gender>"
                + "<firstname>Anna</firstname><lastname>M\u00fcller</lastname>"
                + "<birthdate>1960-02-29</birthdate><pacemaker>Yes</pacemaker><height>1650</height></patient>"
                + "<visit><visitId>V-1</visitId><location>Room 3</location>"
                + "<referringPhysician>Dr. Roth</referringPhysician>"
                + "<startTime>2024-05-06T07:08:09+02:00</startTime></visit><examinationrequest><type>RestingECG</type>"
                + "<genericData1>ward 4</genericData1><comment>before surgery</comment>"
                + "</examinationrequest></semaxml>");
        // The upper-case extension is still read; its birthdate holds two quote characters, which
        // become the delete marker, and it has no visit element.
        write("later.XML", 1, "<semaxml type=\"EXAMREQ\"><patient><patientId>P-2</patientId>"
                + "<birthdate>\"\"</birthdate></patient></semaxml>");
        // The oldest file of all, but not .xml, so it is never read and is the one file left at
        // the end.
        Path notes = write("notes.txt", 3, "<semaxml/>");
        SemaXmlFileReader reader = new SemaXmlFileReader(dir);

        // The limit of 1 takes only the oldest message; the second call then finds just later.XML,
        // because the first call removed order.xml.
        List<SemaXml> oldest = reader.getMessages(1, true);
        List<SemaXml> rest = reader.getMessages(10, true);

        SemaXml request = oldest.get(0);
        assertEquals(ESemaXmlType.EXAMREQ, request.getType());
        Patient patient = request.getPatient();
        assertEquals(List.of("P-0042", "Anna", "M\u00fcller"),
                List.of(patient.getPatientId(), patient.getFirstname(), patient.getLastname()));
        assertEquals(List.of(EGender.Female, EPacemaker.Yes), List.of(patient.getGender(), patient.getPacemaker()));
        assertEquals(LocalDate.of(1960, 2, 29), patient.getBirthdate());
        assertEquals(16500, patient.getHeight(), "millimetres are kept as tenths of a millimetre");
        Visit visit = request.getVisit();
        assertEquals(List.of("V-1", "Room 3", "Dr. Roth"),
                List.of(visit.getVisitId(), visit.getLocation(), visit.getReferringPhysician().getName()));
        // +02:00 is two hours ahead of UTC, so 07:08:09 local time is 05:08:09 in UTC.
        assertEquals(Instant.parse("2024-05-06T05:08:09Z"), visit.getStartTime().toInstant());
        SemaXmlExaminationRequest examination = request.getExamination();
        assertEquals(ERecordingType.RestingECG, examination.getType());
        assertEquals(List.of("ward 4", "before surgery"),
                List.of(examination.getGenericData1(), examination.getComment()));
        assertEquals(DomainModelHelpers.DELETE_DATE, rest.get(0).getPatient().getBirthdate(), "\"\" deletes the date");
        assertNull(rest.get(0).getVisit());
        // Both .xml files were removed after reading; only the .txt file remains.
        assertEquals(List.of(notes), Files.list(dir).toList());
    }

    @Test
    void skipsFilesThatAreBrokenOrDeclareEntities() throws IOException {
        // Not .xml, so the reader never opens it directly; its only way into a message would be
        // the entity declared in entity.xml.
        Path secret = write("secret.txt", 3, "P-SECRET");
        // Ends inside an open element and cannot be parsed.
        write("broken.xml", 2, "<semaxml type=\"EXAMREQ\"><patient>");
        // Declares an external entity that points at secret.txt; no message comes from it, so the
        // text of that file never reaches a patient id.
        write("entity.xml", 1, "<?xml version=\"1.0\"?><!DOCTYPE semaxml [<!ENTITY id SYSTEM \"" + secret.toUri()
                + "\">]><semaxml type=\"EXAMREQ\"><patient><patientId>&id;</patientId></patient></semaxml>");

        // Neither broken file produces a message, yet both are gone from the folder afterwards,
        // while secret.txt stays.
        assertEquals(List.of(), new SemaXmlFileReader(dir).getMessages(10, true));
        assertEquals(List.of(secret), Files.list(dir).toList());
    }

    @Test
    void unreadableFolderFailsWithEnglishTextAsEveryErrorHasOne() {
        // The folder does not exist, so listing it fails before any file is read.
        SemaXmlImportException missing = assertThrows(SemaXmlImportException.class,
                () -> new SemaXmlFileReader(dir.resolve("missing")).getMessages(1, false));

        assertEquals("SemaXML import failed.", missing.getLocalizedMessage());
        // For every error value, the localized text must differ from the enum name joined to the
        // value, so each error has its own text.
        for (ESemaXmlImportError error : ESemaXmlImportError.values()) {
            assertNotEquals("ESemaXmlImportError." + error, new SemaXmlImportException(error).getLocalizedMessage());
        }
    }
}
