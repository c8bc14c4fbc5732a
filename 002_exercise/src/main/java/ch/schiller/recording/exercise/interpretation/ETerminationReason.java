/*
 * Enumerates reasons an exercise test may end, covering patient symptoms, a reached target heart
 * rate and pathological ECG findings.
 */
package ch.schiller.recording.exercise.interpretation;

public enum ETerminationReason
{
    Fatigue,
    LegDiscomfort,
    ChestDiscomfort,
    Syncope,
    Dyspnea,
    TargetHRAchieved,
    FrequentPVCs,
    PathologicalSTDepression,
    PathologicalSTElevation,
    PathologicalSTDecreases,
    PathologicalSTIncrease,
    Arrhythmias,
    PeripheralMuscleFatigue;
}
