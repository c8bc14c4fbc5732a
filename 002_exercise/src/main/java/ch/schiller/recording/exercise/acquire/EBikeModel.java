/*
 * Declares the known bike models plus a separate Unsupported constant.
 */
package ch.schiller.recording.exercise.acquire;

public enum EBikeModel {
  ErgoSana, ErgoLine, Unsupported
}
