package ch.schiller.ecg.pdms.model;

/** The interpretation algorithm a resting ECG was measured with. */
public enum EInterpretationAlgorithm {
    /**
     * Names the criteria set used for a resting ECG; Recording defaults to Normal.
     */
    Normal, Athlete, Athlete2017, CCAA
}
