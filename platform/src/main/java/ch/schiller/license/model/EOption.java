package ch.schiller.license.model;

/** The licensed options of the program. */
public enum EOption {
    /** Automatic resting ECG interpretation statements. */
    ETMInterpretation,
    /** The vector ECG parameter grid. */
    VectorEcgCalculation,
    /** Arrhythmia detection (ventricular extrasystole counting) during exercise and rhythm ECGs. */
    ArrhythmiaDetection,
    /** Custom acronyms in the interpretation editor. */
    AdvancedInterpretationEditor
}
