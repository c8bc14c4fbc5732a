package ch.schiller.recording.sema2.exception;

/**
 * Parent RuntimeException for all exceptions within Sema stuff
 */
public class Sema2Exception extends RuntimeException {

	private static final long serialVersionUID = -7337831701089990362L;

	/**
	 * Unchecked, so failures pass through callers without declarations; Sema2ImportFileReader
	 * catches it per file and skips that file.
	 */
	public Sema2Exception(String msg) {
		super(msg);
	}

	/**
	 * Parent RuntimeException for all exceptions within Sema stuff
	 *
	 * @param msg   technical error message
	 * @param cause the underlying cause of this exception
	 */
	public Sema2Exception(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Parent RuntimeException for all exceptions within Sema stuff
	 *
	 * @param cause the underlying cause of this exception
	 */
	public Sema2Exception(Throwable cause) {
		super(cause);
	}
}
