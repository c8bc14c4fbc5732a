package ch.schiller.recording.acquire;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.utils.Recordings;

import java.io.IOException;
import java.time.ZonedDateTime;

import javafx.concurrent.Task;

/**
 * {@link Task} which stores a new recording in the underlying persistence. Further this task marks the associated {@link WorkItem} as
 * executed and creates a message which informs all parties about a new recording which was stored.
 *
 */
public final class StoreRecordingTask extends Task<RecordingData> {
    private final RecordingData recordingData;

    /**
     * Construct a {@link StoreRecordingTask} instance.
     * 
     * @param recordingData the recording data
     */
    public StoreRecordingTask(final RecordingData recordingData) {
        this.recordingData = recordingData;
    }

    @Override
    protected RecordingData call() throws Exception {
        // The work item is updated only for recordings with a job id that are not in the
        // SyncDelayed state.
        if (hasJobId() && recordingData.getRecording().getSynced() != ERecordingSyncState.SyncDelayed) {
            // if started without a job, then this will not be executed (ad-hoc recording)
            markWorkItemAsExecuted();
        }
        // support emergency recordings
        generateEmergencyIdsIfNeeded();
        // throws exception on failure (caught in failed())
        storeRecording();
        return recordingData;
    }

    private boolean hasJobId() {
        return recordingData.getRecording().getJobId() != null;
    }

    private void markWorkItemAsExecuted() {
        final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
        final IWorkItemService workItemService = ServiceLookup.lookup(IWorkItemService.class);
        // An unknown job id yields null, and the whole update is skipped.
        WorkItem workItem = workItemService.getWorkItemByJobId(recordingData.getRecording().getJobId());
        // skip if the work item is not found or no device id is known
        if (workItem != null && (workItem.getDeviceId() != null || deviceInfo.getDeviceId() != null)) {
            // the local device id is preferred over the work item's device id
            String deviceId = deviceInfo.getDeviceId() != null ? deviceInfo.getDeviceId() : workItem.getDeviceId();
            // Sets the state to ToAnalyze, then reloads the item so the published message carries
            // the updated state.
            workItemService.updateWorkItemState(deviceId, workItem.getJobId(), EWorkItemState.ToAnalyze);
            workItem = workItemService.getWorkItemByJobId(workItem.getJobId());
            final IMessageService messageReceiver = ServiceLookup.lookup(IMessageService.class);
            messageReceiver.publish(MessageFactory.createWorkItemCompletedMessage(workItem));
        }
    }

    private void generateEmergencyIdsIfNeeded() {
        if (Recordings.isEmergencyRecording(recordingData.getRecording())) {
            Recordings.fillEmergencyInfo(recordingData.getRecording());
        }
    }

    private void storeRecording() throws IOException {
        // store patient
        final IPatientService patientService = ServiceLookup.lookup(IPatientService.class);
        patientService.storePatient(recordingData.getRecording().getVisit().getPatient());
        // A missing visit start time is set to the current time before the visit is stored.
        if (recordingData.getRecording().getVisit().getStartTime() == null) {
            recordingData.getRecording().getVisit().setStartTime(ZonedDateTime.now());
        }
        // store visit
        final IVisitService visitService = ServiceLookup.lookup(IVisitService.class);
        visitService.storeVisit(recordingData.getRecording().getVisit());
        // store recording
        final IRecordingService recordingService = ServiceLookup.lookup(IRecordingService.class);
        recordingService.storeRecording(recordingData.getRecording(), recordingData);
        // The audit message is written only if an audit service is registered.
        ServiceLookup.lookupOptional(IAuditMessageService.class).ifPresent(
                service -> service.storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createStoreRecordingAuditMessage(recordingData.getRecording())));
    }

    @Override
    protected void failed() {
        final IMessageService messageService = ServiceLookup.lookup(IMessageService.class);
        // Also reached when marking the work item throws, not only when storing fails.
        messageService.publish(MessageFactory.createRecordingStoreFailedMessage(getException()));
    }

    @Override
    protected void succeeded() {
        final IMessageService messageService = ServiceLookup.lookup(IMessageService.class);
        // The value is the same RecordingData instance that call() returned.
        messageService.publish(MessageFactory.createRecordingStoredMessage(getValue()));
    }
}
