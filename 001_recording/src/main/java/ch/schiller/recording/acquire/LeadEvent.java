package ch.schiller.recording.acquire;

import ch.schiller.ecg.data.ISignal;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

/**
 * {@link LeadEvent} to inform about a lead (channel) of the ECG.
 *
 */
public class LeadEvent extends Event {
    /**
     * Root type for lead events; handlers registered for ANY also receive LEAD_SELECTED.
     */
    public final static EventType<LeadEvent> ANY = new EventType<>(Event.ANY, "LEAD");
    /**
     * Event which informs the UI that a lead has been selected (clicked on a lead in the 12 lead organisation).
     */
    public final static EventType<LeadEvent> LEAD_SELECTED = new EventType<>(ANY, "LEAD_SELECTED");
    /**
     * The signal of the lead the event refers to, stored exactly as passed.
     */
    private final ISignal leadSignal;

    /**
     * 
     * Constructs an {@link LeadEvent} instance.
     * 
     * @param source the source of the event
     * @param target the target that receives the event
     * @param eventType the event type
     * @param leadSignal the lead of the selected lead
     */
    public LeadEvent(final Object source, final EventTarget target, final EventType<? extends LeadEvent> eventType, final ISignal leadSignal) {
        super(source, target, eventType);
        this.leadSignal = leadSignal;
    }

    /**
     * @return the selected lead
     */
    public ISignal getLeadSignal() {
        return leadSignal;
    }
}
