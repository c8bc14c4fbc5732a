/*
 * The steps of an exercise measurement, sent in order: INIT, one phase per chunk, then CLEANUP.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

/**
 * Calls of an exercise measurement: INIT before the first chunk, one of the phases per 10 s chunk,
 * CLEANUP at the end.
 */
public enum EExercisePhase {
    INIT,
    REFERENCE,
    WARMUP,
    TEST,
    RECOVERY,
    INTERRUPT,
    CLEANUP
}
