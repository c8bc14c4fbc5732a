/*
 * An IOException subtype, so it passes through the loader's IOException signature and callers can
 * catch it apart from other I/O errors.
 */
package ch.schiller.ecg.fileformat.sema;

import java.io.IOException;

/** A file is not a SEMA3 file, or not one that passes the requested validation. */
public class SemaFileFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public SemaFileFormatException(String message) {
        super(message);
    }

    public SemaFileFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
