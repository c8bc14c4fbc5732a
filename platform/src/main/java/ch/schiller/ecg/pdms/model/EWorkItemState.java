package ch.schiller.ecg.pdms.model;

/** The state of a work item (an order for a recording). */
public enum EWorkItemState {
    /** Not scheduled (new or without state). */
    Off,
    /** Waiting to be recorded. */
    Scheduled,
    /** A recording was made for it and waits for analysis. */
    ToAnalyze,
    /** Analysed and done. */
    Completed,
    /** Cancelled by the ordering system. */
    Cancelled
}
