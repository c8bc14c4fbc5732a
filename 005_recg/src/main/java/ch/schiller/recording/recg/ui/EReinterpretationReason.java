/*
 * Lists the reasons for reinterpretation that the resting ECG model holds in its reasons list.
 */
package ch.schiller.recording.recg.ui;

public enum EReinterpretationReason
{
    Gender,
    Age,
    Digitalis,
    InterpretationAlgorhythm,
    Measurements,
    CCAAChestPainTime,
    CCAABypass
}
