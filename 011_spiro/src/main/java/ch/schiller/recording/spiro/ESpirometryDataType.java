/*
 * Selects which phases a spirometry result covers: pre, post, or both.
 */
package ch.schiller.recording.spiro;

public enum ESpirometryDataType {

    PrePost,
    Pre,
    Post

}
