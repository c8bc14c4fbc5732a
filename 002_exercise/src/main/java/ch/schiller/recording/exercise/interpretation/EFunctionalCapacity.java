/*
 * Lists the functional capacity ratings an exercise interpretation can assign, including an
 * unassessable case.
 */
package ch.schiller.recording.exercise.interpretation;

public enum EFunctionalCapacity
{
    Normal,
    AboveAverage,
    ModeratelyDecreased,
    MarkedlyDecreased,
    MarkedlyDecreased_ConsiderPoorLVFunction,
    NoSignificantChange,
    CouldNotBeAdequatelyAssessed;
}
