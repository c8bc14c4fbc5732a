/*
 * Lists the known cardiovascular diseases; None differs from Undefined.
 */
package ch.schiller.ecg.pdms.model;

/** A known cardiovascular disease of the patient. */
public enum ECardioVascularDisease {
    Undefined, None, CoronaryArteryDisease, MyocardialInfarction, HeartFailure, Cardiomyopathy, ValvularDisease,
    Arrhythmia, Other
}
