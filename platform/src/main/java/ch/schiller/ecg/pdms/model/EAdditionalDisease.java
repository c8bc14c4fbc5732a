/*
 * Lists the additional diseases a patient may have; None differs from Undefined.
 */
package ch.schiller.ecg.pdms.model;

/** An additional disease of the patient that bears on the interpretation. */
public enum EAdditionalDisease {
    Undefined, None, Diabetes, Hypertension, RenalFailure, ThyroidDisease, PulmonaryDisease, Other
}
