package ch.schiller.ui.header;

/**
 * A node that a view shows in its header to tell about the state of the recording (for example that a
 * reinterpretation is recommended). Implementations are nodes themselves.
 */
public interface IHeaderInfo {
}
