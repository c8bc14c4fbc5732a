/*
 * Lists the three ways a heart rate response to exercise is classified.
 */
package ch.schiller.recording.exercise.interpretation;

public enum EExerciseHrResponse
{
    Appropriate,
    AttenuatedSecondaryToMedication,
    SuboptimalToOther;
}
