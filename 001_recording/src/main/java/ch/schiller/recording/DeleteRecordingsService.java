/*
 * Deletes a batch of recordings on a background JavaFX task. Callers fill the observable
 * recordings list and start the service, and each run copies that list. For every recording it
 * removes the patient, stores an audit message when an audit service exists, deletes the recording
 * files from storage and publishes a deletion message. Progress and a translated status text are
 * updated per item, and cancellation stops the loop before the next recording.
 */
package ch.schiller.recording;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * A service that handles the deletion of recordings
 */
public final class DeleteRecordingsService extends Service<List<Recording>> {
    private final ObservableList<Recording> recordings = FXCollections.observableArrayList();

    public ObservableList<Recording> getRecordings() {
        return recordings;
    }

    @Override
    protected Task<List<Recording>> createTask() {
        // The task gets a snapshot of the current list, so edits to it after start do not affect a
        // running deletion.
        return new DeleteRecordingsTask(recordings);
    }

    private static final class DeleteRecordingsTask extends Task<List<Recording>> {
        private final List<Recording> recordings;

        public DeleteRecordingsTask(List<Recording> recordings) {
            this.recordings = Collections.unmodifiableList(new ArrayList<>(recordings));

            updateTitle(I18N.translate(DeleteRecordingsTask.class, "deleterecordingstask.title.text"));
        }

        @Override
        protected List<Recording> call() throws Exception {
            int index = 0;
            final int total = recordings.size();
            for (Recording current : recordings) {
                if (isCancelled()) {
                    break;
                }
                index++;

                // Progress is reported before each deletion: with three recordings the task
                // reports 1/3, 2/3 and 3/3.
                updateProgress(index, total);
                updateMessage(I18N.translate(
                        DeleteRecordingsTask.class,
                        "deleterecordingstask.runstate.text",
                        index,
                        total
                ));
                deleteRecording(current);
            }
            // Returns the whole snapshot, also when cancellation ended the loop early.
            return recordings;
        }

        private void deleteRecording(Recording recording) {
            // copy the recording files before the patient is deleted
            final Set<RecordingFile> recordingFiles = new HashSet<>(recording.getRecordingFiles());

            // delete the patient from the persistence layer
            final IPatientService patientService = ServiceLookup.lookup(IPatientService.class);
            // The patient is reached through the recording's visit, so a recording without a visit
            // or patient fails here before any file is touched.
            patientService.deletePatient(recording.getVisit().getPatient());

            // store an audit message if an audit service is available
            if (ServiceLookup.lookupOptional(IAuditMessageService.class).isPresent()) {
                // The optional lookup guards this mandatory lookup, which is only reached when the
                // service is present.
                ServiceLookup.lookup(IAuditMessageService.class).storeAuditMessage(
                        ServiceLookup.lookup(AuditMessageFactory.class).createDeleteRecordingAuditMessage(recording));
            }

            // delete the files from the storage layer
            final IStorageManager storageManager = ServiceLookup.lookup(IStorageManager.class);
            // Files are removed only after the patient deletion and audit step, using the set
            // copied at the start.
            recordingFiles.forEach(storageManager::deleteFile);

            // broadcast the change
            final IMessageService messageService = ServiceLookup.lookup(IMessageService.class);
            messageService.publish(MessageFactory.createRecordingDeletedMessage(recording));
        }
    }
}
