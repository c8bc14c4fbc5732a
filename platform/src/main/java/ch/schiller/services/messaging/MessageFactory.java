/*
 * Builds each kind of bus message with the payload type its message type documents, so listeners
 * can cast the payload after checking the type.
 */
package ch.schiller.services.messaging;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.WorkItem;

/** Makes the messages of the message bus. */
public final class MessageFactory {

    private MessageFactory() {
    }

    public static Message createRecordingStoredMessage(RecordingData recordingData) {
        return new Message(EMessageType.RecordingStored, recordingData);
    }

    /**
     * The payload is the Throwable itself; a null cause gives a message with a null payload.
     */
    public static Message createRecordingStoreFailedMessage(Throwable cause) {
        return new Message(EMessageType.RecordingStoreFailed, cause);
    }

    public static Message createRecordingDeletedMessage(Recording recording) {
        return new Message(EMessageType.RecordingDeleted, recording);
    }

    public static Message createRecordingPdfExportedMessage(Recording recording) {
        return new Message(EMessageType.RecordingPdfExported, recording);
    }

    /**
     * Completed and changed work items share the payload type and differ only in message type.
     */
    public static Message createWorkItemCompletedMessage(WorkItem workItem) {
        return new Message(EMessageType.WorkItemCompleted, workItem);
    }

    public static Message createWorkItemChangedMessage(WorkItem workItem) {
        return new Message(EMessageType.WorkItemChanged, workItem);
    }
}
