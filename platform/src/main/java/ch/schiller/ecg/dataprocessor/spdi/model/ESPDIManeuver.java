/*
 * Undefined means no manoeuvre; the other three are evaluated.
 */
package ch.schiller.ecg.dataprocessor.spdi.model;

/** The manoeuvres the spirometry library evaluates: forced, slow and maximum voluntary ventilation. */
public enum ESPDIManeuver {
    Undefined, FVC, SVC, MVV
}
