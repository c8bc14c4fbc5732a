/*
 * Lists the outcomes an AED rhythm analysis can report, with Undefined as the value outside the
 * three outcomes.
 */
package ch.schiller.ecg.pdms.model.event.rescue.enums;

/** The result of an AED rhythm analysis. */
public enum EAnalysisResult {
    Undefined,
    /** A shockable rhythm (ventricular fibrillation or tachycardia): shock advised. */
    Fibrillation,
    /** No shockable rhythm: no shock advised. */
    NoShockAdvised,
    /** The analysis could not decide (for example because of motion). */
    Artifact
}
