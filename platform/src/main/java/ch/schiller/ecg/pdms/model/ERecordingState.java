/*
 * Lists the review stages of a recording; a new Recording starts as Stored.
 */
package ch.schiller.ecg.pdms.model;

/** The state of a stored recording in its review. */
public enum ERecordingState {
    Stored, Edited, Validated, Revalidated, Rejected
}
