/*
 * Two-valued marker, Patient or Visit, with no data or behavior.
 */
package ch.schiller.recording.gdt.model;

public enum EOwnerType {
    Patient,
    Visit
}
