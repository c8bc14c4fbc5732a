/*
 * Declares the NIBP device choices: None, ErgoDevice or BP200plus.
 */
package ch.schiller.recording.exercise.acquire;

public enum ENibpDevice {
  None, ErgoDevice, BP200plus
}
