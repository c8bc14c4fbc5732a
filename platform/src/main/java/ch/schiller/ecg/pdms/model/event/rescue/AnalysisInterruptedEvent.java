/*
 * Records an ANALYSIS_INTERRUPTED event with a free-text reason. The renderer shows the reason as
 * the first text, with null shown as empty, and leaves the second text empty.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** An AED rhythm analysis was interrupted (for example by motion or by the user), with the reason given. */
public class AnalysisInterruptedEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final String reason;

    public AnalysisInterruptedEvent(int timestamp, String reason) {
        super(EEventType.ANALYSIS_INTERRUPTED, timestamp);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
