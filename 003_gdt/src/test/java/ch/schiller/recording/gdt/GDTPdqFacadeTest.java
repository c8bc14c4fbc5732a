/*
 * Tests the patient demographics query: the facade writes a 6300 request into a folder and waits
 * for a 6301 answer, and a background task plays the practice system that gives it. Request files
 * are named EMR1DEV1.GDT (receiver, then sender) and answers DEV1EMR1.GDT, the same naming pattern
 * the import relies on.
 */
package ch.schiller.recording.gdt;

import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.message.GDT6300;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EOwnerType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GDTPdqFacadeTest {

    @TempDir
    Path dir;
    private Path pdq;
    private GDTPdqFacade facade;

    @BeforeEach
    void setUp() throws IOException {
        // It is a subfolder, so the answer can be written beside it in dir and then moved in
        // whole.
        pdq = Files.createDirectory(dir.resolve("pdq"));
        facade = new GDTPdqFacade(pdq, Gdt.EMR, Gdt.DEVICE);
        // This bounds each query; the second test lowers it to 0 to reach the timeout.
        facade.setResponseTimeout(5);
    }

    /** The practice system: waits for the request, then moves its 6301 answer, written in Cp437, into the folder. */
    private CompletableFuture<Void> answer(String patientId) {
        // Polls for the request up to 250 times at 20 ms, about 5 s, then answers whether or not
        // the request appeared.
        return CompletableFuture.runAsync(() -> {
            try {
                for (int i = 0; i < 250 && !Files.exists(pdq.resolve("EMR1DEV1.GDT")); i++) {
                    Thread.sleep(20);
                }
                GDT6301 reply = new GDT6301(Gdt.DEVICE, Gdt.EMR, patientId, Gdt.MUELLER, "Anna",
                        LocalDate.of(1960, 2, 29), EGDTGender.Female, null, 16500, null, "V-1");
                Path written = Files.writeString(dir.resolve("reply"), reply.convertToString(Map.of()),
                        Charset.forName("Cp437"));
                // The atomic move makes the complete answer appear at once, so the facade never
                // reads a half-written file.
                Files.move(written, pdq.resolve("DEV1EMR1.GDT"), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A 6300 query by patient id, answered by a 6301 file. */
    @Test
    void queriesPatientDemographicsByPatientId() throws IOException {
        // The request is kept so that it can be parsed and compared after the query.
        facade.setDeleteFilesAfterReading(false);
        CompletableFuture<Void> emr = answer("P-0042");

        GDT6301 patient = facade.getPatientDemographics("P-0042", EOwnerType.Patient, "GDT");

        // join rethrows a failure of the answering task, so a broken reply fails the test here.
        emr.join();
        // The ü in MUELLER only matches if the Cp437 answer was decoded correctly.
        assertEquals(List.of(Gdt.MUELLER, "Anna", "V-1"), List.of(patient.getLastname(), patient.getFirstname(),
                patient.getVisitId()));
        GDT6300 query = (GDT6300) Gdt.parse(pdq.resolve("EMR1DEV1.GDT"));
        assertEquals(new GDT6300(Gdt.EMR, Gdt.DEVICE, "P-0042", EOwnerType.Patient), query);
    }

    @Test
    void refusesAnAnswerForAnotherPatientAndTimesOutWithoutAnswer() throws IOException {
        CompletableFuture<Void> emr = answer("P-9999");

        GDTException wrong = assertThrows(GDTException.class,
                () -> facade.getPatientDemographics("P-0042", EOwnerType.Patient, "GDT"));

        emr.join();
        // The refusal names the id of the wrong answer.
        assertTrue(wrong.getMessage().contains("P-9999"), wrong.getMessage());
        assertEquals(List.of(), Files.list(pdq).toList(), "request and answer are deleted");
        // With no task answering and a timeout of 0, the query fails without an answer, but its
        // request stays in the folder.
        facade.setResponseTimeout(0);
        GDTException timeout = assertThrows(GDTException.class,
                () -> facade.getPatientDemographics("V-1", EOwnerType.Visit, "GDT"));
        assertEquals("PDQ response timeout", timeout.getMessage());
        assertEquals("V-1", ((GDT6300) Gdt.parse(pdq.resolve("EMR1DEV1.GDT"))).getOwnerId());
    }
}
