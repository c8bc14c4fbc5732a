/*
 * Unchecked base exception for GDT failures, carrying a message and optionally a cause.
 */
package ch.schiller.recording.gdt.exception;

public class GDTException extends RuntimeException {
  private static final long serialVersionUID = -1237609846267560787L;

  public GDTException(String msg) {
    super(msg);
  }

  public GDTException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
