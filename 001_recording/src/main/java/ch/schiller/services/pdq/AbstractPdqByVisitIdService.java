/*
 * Runs a visit look-up as a reusable JavaFX Service. The caller sets the visit id and then starts
 * the service. Each start builds a new task from the id set at that moment, and the subclass's
 * blocking query runs inside that task. The task's title is set to the id of its own look-up.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Visit;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Looks up a visit with its patient by visit id in the background; the value is the visit, or empty when none is
 * known.
 */
public abstract class AbstractPdqByVisitIdService extends Service<Optional<Visit>> {

    private final StringProperty visitId = new SimpleStringProperty(this, "visitId");

    public void setVisitId(String id) {
        visitId.set(id);
    }

    public String getVisitId() {
        return visitId.get();
    }

    /** Runs off the JavaFX thread. */
    protected abstract Optional<Visit> query(String visitId) throws Exception;

    @Override
    protected Task<Optional<Visit>> createTask() {
        // The id is read here, on the thread that starts the service, and captured by the task, so
        // a later setVisitId does not change a look-up already running.
        String id = getVisitId();
        return new Task<>() {
            @Override
            protected Optional<Visit> call() throws Exception {
                updateTitle(id);
                return query(id);
            }
        };
    }
}
