/*
 * Stores a patient, visit and resting-rhythm recording with its data in a LocalStore over a
 * temporary folder. It reads them back through a second store over the same folder, so the results
 * cannot come from the first store object. It then moves the recording to a new, unsaved visit and
 * checks that updateRecording alone makes a fresh store see the change.
 */
package ch.schiller.persistence.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;

import java.nio.file.Path;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStoreTest {

    @Test
    void recordingStoredWithPatientAndVisitIsFoundByNewStore(@TempDir Path dataFolder) throws Exception {
        Patient patient = new Patient();
        patient.setPatientId("P-17");
        patient.setLastname("Muster");
        Visit visit = new Visit();
        visit.setVisitId("V-3");
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingRhythm);
        recording.setStartTime(ZonedDateTime.now());
        visit.addRecording(recording);
        RestingRhythmEcgData data = new RestingRhythmEcgData();
        data.setRecording(recording);

        // Patient, visit and recording are stored in that order, each with its own call.
        LocalStore store = new LocalStore(dataFolder);
        store.storePatient(patient);
        store.storeVisit(visit);
        store.storeRecording(recording, data);

        LocalStore reloaded = new LocalStore(dataFolder);
        Recording found = reloaded.getRecording(recording.getId());
        assertNotNull(found);
        assertEquals("P-17", found.getVisit().getPatient().getPatientId());
        assertEquals("V-3", found.getVisit().getVisitId());
        // The storage manager turns the recording's SEMA3 file entry into a local path. That file
        // is loaded with weak validation and must name the same recording.
        Path file = reloaded.getStorageManager()
                .getLocalStoragePath(found.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
        RecordingData loaded = new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RecordingData.class);
        assertEquals(recording.getId(), loaded.getRecording().getId());
        // Storing the patient, visit and recording created exactly one patient record for P-17.
        assertEquals(1, reloaded.getPatientsByPatientId("P-17").size());

        Visit moved = new Visit();
        moved.setId(null); // not yet saved
        moved.setVisitId("V-4");
        patient.addVisit(moved);
        moved.addRecording(recording);
        // The new visit was never passed to storeVisit, yet a third store reads V-4, so
        // updateRecording also persists the visit the recording now belongs to.
        store.updateRecording(recording, data, null);
        assertEquals("V-4", new LocalStore(dataFolder).getRecording(recording.getId()).getVisit().getVisitId());
    }
}
