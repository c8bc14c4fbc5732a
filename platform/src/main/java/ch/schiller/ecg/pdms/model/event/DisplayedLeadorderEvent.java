/*
 * Records the id of the displayed lead order under the generic ADDITIONAL_PARAMETER event type
 * rather than a type of its own, so it shares that type with any other event built with it. The
 * renderer has no branch for it and shows both detail texts empty.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/**
 * The lead order the ECG was shown in while it was recorded (the id of an {@link ELeadOrder}); an additional
 * parameter of the recording.
 */
public class DisplayedLeadorderEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final int leadOrderId;

    public DisplayedLeadorderEvent(int timestamp, int leadOrderId) {
        super(EEventType.ADDITIONAL_PARAMETER, timestamp);
        this.leadOrderId = leadOrderId;
    }
}
