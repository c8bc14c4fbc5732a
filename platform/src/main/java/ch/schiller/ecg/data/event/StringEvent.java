/*
 * Adds a text to an event. The text is not checked, so it may be null, and toString then shows
 * null after the type and time.
 */
package ch.schiller.ecg.data.event;

/** An event that carries a text, for example a manual event with the user's note. */
public class StringEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final String text;

    public StringEvent(EEventType eventType, int timestamp, String text) {
        super(eventType, timestamp);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return super.toString() + " " + text;
    }
}
