/*
 * Lists the ethnicities that reference values can depend on.
 */
package ch.schiller.ecg.pdms.model;

/** A patient's ethnicity (used by reference values). */
public enum EEthnicity {
    Undefined, Caucasian, Black_African_American, Asian, Oriental, Hispanic
}
