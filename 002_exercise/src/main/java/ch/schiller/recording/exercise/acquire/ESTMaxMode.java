/*
 * Declares the two modes of this setting: Automatic and Manual.
 */
package ch.schiller.recording.exercise.acquire;

public enum ESTMaxMode {
  Automatic, Manual
}
