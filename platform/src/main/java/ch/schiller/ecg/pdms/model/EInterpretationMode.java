package ch.schiller.ecg.pdms.model;

/** Whether an interpretation was made by an algorithm (Auto) or by hand (Man). */
public enum EInterpretationMode {
    /**
     * Marks where an interpretation came from; a new Interpretation starts as Auto.
     */
    Auto, Man
}
