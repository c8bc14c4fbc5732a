/*
 * Tests reading patient files from the import folder named by the registered settings. Files are
 * written in Latin-1 with CRLF line ends and given back-dated modification times, so their order
 * by age is fixed. The reader is created while the settings are registered, then asked for
 * messages twice.
 */
package ch.schiller.recording.sema2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.sema2.importer.Sema2ImportFileReader;
import ch.schiller.recording.sema2.message.Sema2PatientMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sema2ImportTest {

    @TempDir
    Path dir;

    /**
     * Each line ends in CRLF, and the modification time is set minutesOld minutes in the past;
     * multiplying by 60_000L does the arithmetic in long.
     */
    private Path write(String name, int minutesOld, String... lines) throws IOException {
        Path file = Files.writeString(dir.resolve(name), String.join("\r\n", lines) + "\r\n", ISO_8859_1);
        return Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesOld * 60_000L));
    }

    /** Patient files of the folder that the registered settings name, oldest first; bad ones are dropped. */
    @Test
    void readsPatientFilesOfTheConfiguredFolderOldestFirst() throws IOException {
        write("b.imp", 1, "0010:P-2", "0011:Huber", "0012:Eva");
        write("no-id.imp", 0, "0011:Frei", "0012:Ida");
        // This uppercase ".IMP" file, two minutes old, is the oldest patient file; the text file
        // is older but does not end in ".imp".
        Path first = write("a.IMP", 2, "0010:P-0042", "0011:M\u00fcller", "0012:Anna", "0013:19600229", "0014:2",
                "0015:1", "0016:165", "0017:61.5", "0072:Dr. Roth", "0076:Room 3", "0099:V-1");
        Path notes = write("notes.txt", 3, "0010:P-3", "0011:Frei", "0012:Ida");
        ISema2ConfigProvider config = Sema2Fixtures.config(dir, false);
        ServiceLookup.add(config);
        Sema2ImportFileReader reader;
        try {
            // The settings are removed right after construction, so the reads below work only from
            // what the constructor took from them.
            reader = new Sema2ImportFileReader();
        } finally {
            ServiceLookup.remove(config);
        }

        // A limit of 1 yields only the oldest patient file; the second call, with a limit of 10,
        // returns what remains.
        List<Sema2PatientMessage> oldest = reader.getPatientMessages(1, true);
        List<Sema2PatientMessage> rest = reader.getPatientMessages(10, true);

        Sema2PatientMessage message = oldest.get(0);
        assertEquals(first, message.getFilePath());
        assertEquals(List.of("V-1", "Room 3", "Dr. Roth"),
                List.of(message.getCaseNumber(), message.getRoom(), message.getReferringPhysicianName()));
        Patient patient = message.getPatient();
        assertEquals(List.of("P-0042", "M\u00fcller", "Anna"),
                List.of(patient.getPatientId(), patient.getLastname(), patient.getFirstname()));
        assertEquals(LocalDate.of(1960, 2, 29), patient.getBirthdate());
        // The coded gender and ethnicity fields become Female and Caucasian, height 165 becomes
        // 16500 and weight "61.5" becomes 615000.
        assertEquals(List.of(EGender.Female, EEthnicity.Caucasian),
                List.of(patient.getGender(), patient.getEthnicity()));
        assertEquals(List.of(16500, 615000), List.of(patient.getHeight(), patient.getWeight()));
        // The file without a patient id yields no message.
        assertEquals(List.of("P-2"), rest.stream().map(Sema2PatientMessage::getPatientId).toList());
        // Afterwards only the text file remains: both read files and the file without an id are
        // gone from the folder.
        assertEquals(List.of(notes), Files.list(dir).toList());
    }
}
