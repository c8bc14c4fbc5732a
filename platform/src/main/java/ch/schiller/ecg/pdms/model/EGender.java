/*
 * Lists the genders a patient can have, Undefined until set.
 */
package ch.schiller.ecg.pdms.model;

/** A patient's gender. */
public enum EGender {
    Undefined, Male, Female, Other
}
