/*
 * Checks the rules of RecordingModel under a fresh Station, which supplies the device info the
 * lock rule reads. The editable helper loads a new recording in a given state, sets the two rights
 * and reads the editable binding, so each case is one state and two flags. Further tests cover the
 * category round trip, what reset clears, and the digitalis flag derived from the medication list.
 */
package ch.schiller.recording.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.recording.Station;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editable rule of the recording model. */
class RecordingModelTest {

    private Station station;
    /**
     * JUnit makes a new test instance per test, so each test gets its own model.
     */
    private final RecordingModel model = new RecordingModel();

    @BeforeEach
    void open() throws Exception {
        station = new Station();
    }

    @AfterEach
    void close() {
        station.close();
    }

    /**
     * The same model is reused, so flags set earlier in a test, such as read-only or the lock,
     * stay in force across calls.
     */
    private boolean editable(ERecordingState state, boolean edit, boolean revalidate) {
        Recording recording = new Recording();
        recording.setRecordingState(state);
        model.fillModelWithRecordingData(recording);
        model.editRecordingEnabledProperty().set(edit);
        model.revalidateRecordingEnabledProperty().set(revalidate);
        return model.editableBinding().get();
    }

    @Test
    void storedAndEditedNeedTheEditRight() {
        assertTrue(editable(ERecordingState.Stored, true, false));
        assertTrue(editable(ERecordingState.Edited, true, false));
        // Example: a stored recording with only the revalidate right is not editable, because
        // stored and edited recordings need the edit right.
        assertFalse(editable(ERecordingState.Stored, false, true));
    }

    @Test
    void validatedNeedBothRights() {
        // Validated with only the edit right is not editable, and revalidated needs both rights.
        assertFalse(editable(ERecordingState.Validated, true, false));
        assertFalse(editable(ERecordingState.Revalidated, false, true));
        assertTrue(editable(ERecordingState.Revalidated, true, true));
    }

    @Test
    void rejectedReadOnlyAndForeignLocksAreNeverEditable() {
        assertFalse(editable(ERecordingState.Rejected, true, true));
        // Read-only overrides both rights.
        model.readOnlyProperty().set(true);
        assertFalse(editable(ERecordingState.Stored, true, true));
        model.readOnlyProperty().set(false);
        String station = ServiceLookup.lookup(IDeviceInfo.class).getDeviceId();
        // The last helper call left a stored recording with both rights, so only the lock decides:
        // another device id blocks editing, and this station's own id does not.
        model.recordingLockProperty().set(new RecordingLock(null, "OTHER", null));
        assertFalse(model.editableBinding().get());
        model.recordingLockProperty().set(new RecordingLock(null, station, null));
        assertTrue(model.editableBinding().get());
    }

    @Test
    void categoryIsLoadedAndResetClearsInstituteEmergencyAndCategory() {
        Recording recording = new Recording();
        recording.setCategory(EInterpretationCategory.Abnormal);
        recording.setAcquiringTechnician(new ResponsiblePerson());
        recording.getAcquiringTechnician().setInstitute("Clinic");
        recording.setEmergency((byte) 1);
        model.fillModelWithRecordingData(recording);
        // The category survives a load into the model and a fill into a new recording.
        assertEquals(EInterpretationCategory.Abnormal, model.fillRecordingDataWithModel(new Recording()).getCategory());
        model.reset();
        Recording created = model.fillRecordingDataWithModel(new Recording());
        assertNull(created.getAcquiringTechnician());
        // After reset the fill gives no technician, emergency 0 and the Undefined category.
        assertEquals(0, created.getEmergency());
        assertEquals(EInterpretationCategory.Undefined, created.getCategory());
    }

    @Test
    void digitalisFollowsTheMedications() {
        model.getMedications().add(new Medication("digitalis"));
        // The flag is true while a medication named digitalis is listed and turns false once the
        // list is empty.
        assertTrue(model.digitalisProperty().get());
        model.getMedications().clear();
        assertFalse(model.digitalisProperty().get());
    }
}
