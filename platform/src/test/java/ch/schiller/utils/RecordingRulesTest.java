/*
 * Tests two sets of recording rules against a recording built by one helper: the rule that decides
 * whether a recording is an emergency, and the rule that fills a file name pattern. The helper
 * always links a patient, a visit and a resting ECG recording with the same fixed start time. The
 * expected IDs and file name are built from that start time.
 */
package ch.schiller.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class RecordingRulesTest {

    /**
     * Builds the full patient, visit and recording chain, because the rules under test read the
     * patient and visit through the recording.
     */
    private static Recording recording(String patientId, String visitId) {
        Patient patient = new Patient();
        patient.setPatientId(patientId);
        patient.setLastname("O'Neil");
        patient.setFirstname("Ann");
        Visit visit = new Visit();
        visit.setVisitId(visitId);
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setStartTime(LocalDateTime.of(2024, 3, 5, 14, 7, 9).atZone(ZoneId.systemDefault()));
        visit.addRecording(recording);
        return recording;
    }

    @Test
    void recordingWithoutPatientAndVisitIdIsAnEmergencyAndGetsIds() {
        // A non-blank patient ID alone keeps a recording from being an emergency, even when it has
        // no visit ID.
        assertFalse(Recordings.isEmergencyRecording(recording("P1", null)));
        // A patient ID made only of whitespace counts as missing.
        Recording emergency = recording(" ", null);
        assertTrue(Recordings.isEmergencyRecording(emergency));

        Recordings.fillEmergencyInfo(emergency);

        assertEquals(1, emergency.getEmergency());
        assertEquals("EMERGENCY-20240305-140709", emergency.getVisit().getPatient().getPatientId());
        assertEquals("EMERGENCY-20240305-140709", emergency.getVisit().getVisitId());
        // Filling in the emergency data replaces only the IDs, so the name set by the helper
        // survives.
        assertEquals("O'Neil", emergency.getVisit().getPatient().getLastname());
    }

    @Test
    void filePatternIsFilledAndFreedOfInvalidChars() {
        String name = RecordingPatternReplacer.replacePatternWithRecordingData(
                "{PatientId}_{lastname}_{FirstName}_{VisitId}_{Date}{Time}_{RecordingType}_{ReportFormat}.pdf",
                recording("P/1", "V:2"));
        // The report format goes in a second pass, after the recording placeholders are filled.
        name = RecordingPatternReplacer.replacePatternWithReportFormat(name, "Rhythm \"12\" <A4>");

        // The slash, colon, quotes and angle brackets are dropped, while spaces, the apostrophe,
        // underscores and the dot stay. Placeholders such as lastname and FirstName are filled
        // even though their case differs.
        assertEquals("P1_O'Neil_Ann_V2_20240305140709_RestingECG_Rhythm 12 A4.pdf",
                RecordingPatternReplacer.removeInvalidChars(name));
    }
}
