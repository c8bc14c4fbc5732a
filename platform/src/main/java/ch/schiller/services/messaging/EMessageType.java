package ch.schiller.services.messaging;

/** The kinds of messages on the message bus; each names the type of its payload. */
public enum EMessageType {
    /** A recording was stored; payload: its RecordingData. */
    RecordingStored,
    /** Storing a recording failed; payload: the Throwable. */
    RecordingStoreFailed,
    /** A recording was deleted; payload: the Recording. */
    RecordingDeleted,
    /** A recording's PDF report was exported; payload: the Recording. */
    RecordingPdfExported,
    /** A work item was completed by a recording; payload: the WorkItem. */
    WorkItemCompleted,
    /** A work item was added or changed; payload: the WorkItem. */
    WorkItemChanged
}
