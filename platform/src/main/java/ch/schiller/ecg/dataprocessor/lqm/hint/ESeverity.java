/*
 * Declaration order matters: hints sort by it, with Error highest.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

/** How bad a quality hint is, from harmless to unusable. */
public enum ESeverity {
    None,
    Warning,
    Error
}
