/*
 * Extends IOException, so report failures pass through the same throws IOException clauses as
 * write errors.
 */
package ch.schiller.reporting;

import java.io.IOException;

/** A report could not be created. */
public class ReportException extends IOException {

    private static final long serialVersionUID = 1L;

    public ReportException(String message) {
        super(message);
    }
}
