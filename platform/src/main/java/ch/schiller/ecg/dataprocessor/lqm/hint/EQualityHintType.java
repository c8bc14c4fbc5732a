/*
 * The kinds of quality finding; each QualityHint carries exactly one.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

/** What a quality hint reports. Title and description are translated from the bundle beside this enum. */
public enum EQualityHintType {
    ELECTRODE_OFF,
    ELECTRODE_WEAK,
    LEAD_REVERSAL,
    NOISE
}
