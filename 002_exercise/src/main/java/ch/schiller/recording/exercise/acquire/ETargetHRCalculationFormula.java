/*
 * Declares the two target HR calculation formulas: WHO and AHA.
 */
package ch.schiller.recording.exercise.acquire;

public enum ETargetHRCalculationFormula {
  WHO, AHA
}
