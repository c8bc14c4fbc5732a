package ch.schiller.ecg.pdms.model;

/** The overall category an interpretation gives a recording. */
public enum EInterpretationCategory {
    /**
     * Grades a recording or an interpretation; both models start at Undefined.
     */
    Undefined, Normal, Borderline, Abnormal
}
