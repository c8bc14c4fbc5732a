/*
 * Records whether a pacemaker is present; patients and recordings start at Unknown.
 */
package ch.schiller.ecg.pdms.model;

/** Whether the patient has a pacemaker. */
public enum EPacemaker {
    Unknown, No, Yes
}
