/*
 * A checked exception apart from IOException; RescueData.checkConsistency turns its message into a
 * problem text.
 */
package ch.schiller.ecg.fileformat.spi;

/** An event list does not have the form its recording type asks for. */
public class EventListFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventListFormatException(String message) {
        super(message);
    }
}
