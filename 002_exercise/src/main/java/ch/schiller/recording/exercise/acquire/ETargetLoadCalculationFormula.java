/*
 * Declares the two formulas that target-load calculation can select.
 */
package ch.schiller.recording.exercise.acquire;

public enum ETargetLoadCalculationFormula {
  SchillerType, Kalmar
}
