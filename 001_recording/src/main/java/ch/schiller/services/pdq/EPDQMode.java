/*
 * Names the two keys a patient look-up can be made by.
 */
package ch.schiller.services.pdq;

/** How the patient of a recording was found in the EMR (a null mode: entered by hand). */
public enum EPDQMode {
    PDQByPatientId,
    PDQByVisitId
}
