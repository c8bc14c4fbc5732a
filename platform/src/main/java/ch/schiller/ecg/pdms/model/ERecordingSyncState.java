package ch.schiller.ecg.pdms.model;

/** Whether a recording was sent to the practice or hospital system. */
public enum ERecordingSyncState {
    /** Not sent yet. */
    NotSynced,
    /** Sent. */
    Synced,
    /** Sending failed. */
    SyncFailed,
    /** To be sent later; its work item is not completed when it is stored. */
    SyncDelayed
}
