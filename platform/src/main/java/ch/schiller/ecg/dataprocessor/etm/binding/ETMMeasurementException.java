/*
 * An unchecked exception that the measurement calls throw when they cannot measure their data. It
 * carries only a message.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

/** The measurement library could not measure the data it was given, e.g. it found no beats. */
public class ETMMeasurementException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ETMMeasurementException(String message) {
        super(message);
    }
}
