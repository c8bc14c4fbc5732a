/*
 * Lists the kinds of recording; a Recording starts as Unknown until its type is set.
 */
package ch.schiller.ecg.pdms.model;

/** The types of recording the workstation knows. */
public enum ERecordingType {
    Unknown, RestingECG, RestingRhythm, ExerciseECG, SaECG, Spirometry, ErgoSpirometry, Rescue, HolterECG, HolterBloodpressure, Bodyplethysmography, Diffusion, Resistance
}
