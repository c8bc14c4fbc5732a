/*
 * Runs a patient look-up as a reusable JavaFX Service. The caller sets the patient id and then
 * starts the service. Each start builds a new task from the id set at that moment, and the
 * subclass's blocking query runs inside that task. The task's title is set to the id of its own
 * look-up.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Patient;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/** Looks up a patient by patient id in the background; the value is the patient, or empty when none is known. */
public abstract class AbstractPdqByPatientIdService extends Service<Optional<Patient>> {

    private final StringProperty patientId = new SimpleStringProperty(this, "patientId");

    public void setPatientId(String id) {
        patientId.set(id);
    }

    public String getPatientId() {
        return patientId.get();
    }

    /** Runs off the JavaFX thread. */
    protected abstract Optional<Patient> query(String patientId) throws Exception;

    @Override
    protected Task<Optional<Patient>> createTask() {
        // The id is read here, on the thread that starts the service, and captured by the task, so
        // a later setPatientId does not change a look-up already running.
        String id = getPatientId();
        return new Task<>() {
            @Override
            protected Optional<Patient> call() throws Exception {
                updateTitle(id);
                return query(id);
            }
        };
    }
}
