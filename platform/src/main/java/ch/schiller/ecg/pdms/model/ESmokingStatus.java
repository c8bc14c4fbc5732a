/*
 * Records a patient's smoking history; a recording defaults to Unknown.
 */
package ch.schiller.ecg.pdms.model;

/** Whether the patient smokes. */
public enum ESmokingStatus {
    Unknown, NeverSmoker, FormerSmoker, Smoker
}
