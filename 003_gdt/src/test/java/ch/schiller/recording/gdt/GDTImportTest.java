/*
 * Tests that the GDT import reads order, patient and cancellation files from one folder into
 * messages, filters them by the ids in the file names, orders them by age and skips broken files.
 * Each test writes GDT texts with Gdt.file and Gdt.write into a fresh temporary folder and reads
 * them through a GDTImportFileReader built on Gdt.Config. Each file gets a last-modified time some
 * minutes in the past, and these ages set the expected order. The delete flag decides which files
 * must still be in the folder afterwards.
 */
package ch.schiller.recording.gdt;

import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.recording.gdt.exception.GDTExportException;
import ch.schiller.recording.gdt.exception.GDTImportException;
import ch.schiller.recording.gdt.export.EGDTExportError;
import ch.schiller.recording.gdt.importer.EGDTImportError;
import ch.schiller.recording.gdt.importer.GDTImportFileReader;
import ch.schiller.recording.gdt.importer.GDTImportFileReader.EImportFilter;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.message.GDT6302;
import ch.schiller.recording.gdt.message.GDT6311;
import ch.schiller.recording.gdt.message.GDTMessage;
import ch.schiller.recording.gdt.message.GDTPatientMessage;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GDTImportTest {

    @TempDir
    Path dir;

    /** Files named receiver + sender + extension; without id fields the parser takes the ids from the name. */
    private void writeOrders() {
        // With ages of 2, 1, 3 and 4 minutes, the oldest-first order is .004, .003, .001, .002.
        // File .003 comes from another sender and .004 goes to another receiver, so each filter
        // drops a different file.
        Gdt.write(dir.resolve("DEV1EMR1.001"), Gdt.file("8000", "6302", "3000", "P1", "3101", "Meier", "3102", "Hans",
                "3103", "01021970", "8402", "EKG01", "4100", "V-1"), 2);
        Gdt.write(dir.resolve("DEV1EMR1.002"), Gdt.file("8000", "6311", "3000", "P3", "3101", "Keller", "3102", "Urs",
                "3103", "03041990", "8432", "06052024", "8439", "070809", "8402", "EKG01"), 1);
        Gdt.write(dir.resolve("DEV1OTHR.003"), Gdt.file("8000", "6301", "3000", "P2", "3101", "Huber", "3102", "Eva",
                "3103", "02031980", "3110", "2"), 3);
        Gdt.write(dir.resolve("OTHREMR1.004"), Gdt.file("8000", "6301", "3000", "P4", "3101", "Frei", "3102", "Ida",
                "3103", "04051950"), 4);
    }

    /**
     * Each call builds a new reader, so a second call sees only the files that the first one left
     * in the folder.
     */
    private List<GDTMessage> read(EImportFilter filter, int batchSize, boolean delete) {
        return new GDTImportFileReader(new Gdt.Config(dir), filter).getGdtMessages(batchSize, delete);
    }

    /**
     * Every message these tests read is a patient message; the cast fails on any other kind.
     */
    private static List<String> patientIds(List<GDTMessage> messages) {
        return messages.stream().map(message -> ((GDTPatientMessage) message).getPatientId()).toList();
    }

    /** Patients, orders and cancellations for this device, oldest first, in batches. */
    @Test
    void readsPatientsOrdersAndCancellationsOldestFirstInBatches() throws IOException {
        writeOrders();

        // Files .003 (3 min, P2) and .001 (2 min, P1) are the two oldest for receiver DEV1, so the
        // batch of 2 takes and deletes them; the second read then finds only .002 (P3).
        List<GDTMessage> first = read(EImportFilter.DEVICE_ID, 2, true);
        List<GDTMessage> rest = read(EImportFilter.DEVICE_ID, 10, true);

        assertEquals(List.of("P2", "P1"), patientIds(first));
        assertEquals(List.of("P3"), patientIds(rest));
        // Only the file for receiver OTHR is left, which shows that deletion covered every
        // imported file.
        assertEquals(List.of(dir.resolve("OTHREMR1.004")), Files.list(dir).toList());
        // The value 2 in field 3110 of file .003 is read as Female.
        assertEquals(EGDTGender.Female, ((GDT6301) first.get(0)).getGender());
        GDT6302 order = (GDT6302) first.get(1);
        // File .001 has no id fields, so receiver and sender come from the name DEV1EMR1, and the
        // device id equals the receiver.
        assertEquals(List.of("DEV1", "EMR1", "DEV1", "V-1"),
                List.of(order.getReceiverId(), order.getSenderId(), order.getDeviceId(), order.getVisitId()));
        assertEquals(EGDTRecordingType.RestingECG, order.getRecordingType());
        // The date 06052024 and time 070809 in .002 give 2024-05-06 07:08:09 in the system zone,
        // which is the value of Gdt.START.
        assertEquals(Gdt.START, ((GDT6311) rest.get(0)).getAcquisitionDateTime());
    }

    /**
     * DEVICE_ID keeps receiver DEV1 (.001 to .003), EMR_ID keeps sender EMR1 (.001, .002, .004),
     * and both together keep only the DEV1EMR1 files .001 and .002.
     */
    @ParameterizedTest
    @CsvSource({"DEVICE_ID, P1 P2 P3", "EMR_ID, P1 P3 P4", "DEVICE_ID_AND_EMR_ID, P1 P3"})
    void filtersFilesByTheIdsInTheirNames(EImportFilter filter, String patientIds) {
        writeOrders();

        // The ids are compared as sets, since the order is not under test here.
        assertEquals(Set.of(patientIds.split(" ")), Set.copyOf(patientIds(read(filter, 10, false))));
    }

    /**
     * Four bad files and one result (6310) are all older than the one good file; the bad files are
     * consumed, and the result stays.
     */
    @Test
    void skipsBadFilesAndKeepsMessagesItDoesNotImport() throws IOException {
        // no names; an unknown set; a bad date; no ids, neither in fields nor in a name of 12 characters; a result
        Gdt.write(dir.resolve("DEV1EMR1.001"), Gdt.file("8000", "6301", "3000", "P1"), 4);
        Gdt.write(dir.resolve("DEV1EMR1.002"), Gdt.file("8000", "6399", "3000", "P2"), 3);
        Gdt.write(dir.resolve("DEV1EMR1.1003"), Gdt.file("8000", "6301", "3000", "P3", "3101", "Frei", "3102", "Ida",
                "3103", "04051950"), 2);
        Path result = Gdt.write(dir.resolve("DEV1EMR1.004"), Gdt.file("8000", "6310", "3000", "P4", "3101", "Frei",
                "3102", "Ida", "3103", "04051950"), 1);

        // a bad date does not block the good file after it
        Gdt.write(dir.resolve("DEV1EMR1.005"), Gdt.file("8000", "6301", "3000", "P5", "3101", "Frei", "3102", "Ida",
                "3103", "1950-05-04"), 5);
        Gdt.write(dir.resolve("DEV1EMR1.006"), Gdt.file("8000", "6301", "3000", "P6", "3101", "Frei", "3102", "Ida",
                "3103", "04051950"), 0);

        // The oldest file, .005, fails on its date, yet reading goes on and returns P6 from .006,
        // the newest file.
        assertEquals(List.of("P6"), patientIds(read(EImportFilter.DEVICE_ID, 10, true)));
        // Bad files are deleted along with the imported one, while the 6310 file, which is not
        // imported, is left in place.
        assertEquals(List.of(result), Files.list(dir).toList());
    }

    /**
     * Each import error gets four marker arguments, and its localized text must contain exactly
     * the markers that its log text contains. Each export error must have a text other than its
     * key form EGDTExportError.<name>.
     */
    @Test
    void errorsHaveEnglishTextsWithTheArgumentsOfTheirLogTexts() {
        Object[] args = {"#0", "#1", "#2", "#3"};
        for (EGDTImportError error : EGDTImportError.values()) {
            GDTImportException exception = new GDTImportException(error, args);
            for (Object arg : args) {
                assertEquals(exception.getMessage().contains((String) arg),
                        exception.getLocalizedMessage().contains((String) arg), error + " " + arg);
            }
        }
        for (EGDTExportError error : EGDTExportError.values()) {
            assertNotEquals("EGDTExportError." + error, new GDTExportException(error).getLocalizedMessage());
        }
    }
}
