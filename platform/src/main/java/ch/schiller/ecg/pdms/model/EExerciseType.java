/*
 * Lists how a patient is put under load in an exercise test.
 */
package ch.schiller.ecg.pdms.model;

/** How the patient is stressed in an exercise test: on an ergometer (bicycle or treadmill) or by medication. */
public enum EExerciseType {
    Undefined, Bicycle, Treadmill, Medication
}
