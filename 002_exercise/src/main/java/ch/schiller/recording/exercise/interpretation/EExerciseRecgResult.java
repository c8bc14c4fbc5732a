/*
 * Enumerates exercise ECG result choices, from overall normal or abnormal verdicts to specific
 * waveform, conduction and rhythm findings.
 */
package ch.schiller.recording.exercise.interpretation;

public enum EExerciseRecgResult
{
    Normal,
    Abnormal,
    SeeETMInterpretation,
    AnteriorQWaves,
    InferiorQWaves,
    LateralQWaves,
    SeptalQWaves,
    LBBB,
    RBBB,
    IntraventricularConductionDelay,
    TWaveInversion,
    LeftVentricularHypertrophy,
    PrematureVentricularContractions,
    AtrialFibrillation;
}
