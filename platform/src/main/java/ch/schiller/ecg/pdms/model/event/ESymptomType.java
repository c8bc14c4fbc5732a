/*
 * Lists the symptom kinds a SymptomEvent carries; the renderer translates them.
 */
package ch.schiller.ecg.pdms.model.event;

/** The symptoms a patient reports during a test. */
public enum ESymptomType {
    Pain, Dyspnea, Dizziness, Respiration, Fatigue, Other
}
