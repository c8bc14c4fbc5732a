/*
 * Lists six blood pressure response categories, each pairing a resting pressure class with a
 * response under load.
 */
package ch.schiller.recording.exercise.interpretation;

public enum EExerciseBpResponse
{
    NormalRestingBP_AppropriateResponses,
    NormalRestingBP_ExaggeratedResponses,
    NormalRestingBP_BluntedResponses,
    RestingHypertension_AppropriateResponses,
    RestingHypertension_ExaggeratedResponses,
    RestingHypertension_BluntedResponses;
}
