/*
 * Lists the states of consciousness recorded for a patient.
 */
package ch.schiller.ecg.pdms.model;

/** The patient's state of consciousness at the recording. */
public enum EConsciousness {
    Undefined, Alert, Verbal, Pain, Unresponsive
}
