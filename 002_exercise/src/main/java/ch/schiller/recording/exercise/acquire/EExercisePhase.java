/*
 * Declares five exercise phases: STOPPED, PRE, WARMUP, WORK and RECOVERY.
 */
package ch.schiller.recording.exercise.acquire;

public enum EExercisePhase {
  STOPPED,
  PRE,

  WARMUP,
  WORK,
  RECOVERY
}
