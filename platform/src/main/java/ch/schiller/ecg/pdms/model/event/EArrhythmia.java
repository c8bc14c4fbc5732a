/*
 * Lists the arrhythmia kinds an ArrhythmiaEvent carries; the renderer translates them for the
 * configured locale.
 */
package ch.schiller.ecg.pdms.model.event;

/** The arrhythmias the station detects. */
public enum EArrhythmia {
    Undefined,
    Ventricular_Extrasystole,
    Supraventricular_Extrasystole,
    Couplet,
    Bigeminy,
    Ventricular_Tachycardia,
    Asystole
}
