/*
 * Declares the three max-load types: MaxStepLoad, Time and Interpolated.
 */
package ch.schiller.recording.exercise.acquire;

public enum EMaxLoadType {
  MaxStepLoad, Time, Interpolated
}
