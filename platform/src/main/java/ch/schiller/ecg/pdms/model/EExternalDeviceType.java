/*
 * Lists the kinds of external device connected during recording.
 */
package ch.schiller.ecg.pdms.model;

/** The kind of external device connected during a recording. */
public enum EExternalDeviceType {
    Undefined, Ergometer, BloodPressure, Spirometer, PulseOximeter
}
