/*
 * Holds the summary of a finished chest-compression series; the caller picks the event type, so
 * one class serves each kind of series end, and the three figures are stored as given, without
 * range checks.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/**
 * The end of a series of chest compressions (END_CC, or the end of compression feedback or impedance measurement):
 * the mean rate (per minute), the number of compressions and the mean depth (mm); -1 for a value not measured.
 */
public class EndCCEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short ccRate;
    private final short ccCount;
    private final short ccDepth;

    public EndCCEvent(EEventType eventType, int timestamp, short ccRate, short ccCount, short ccDepth) {
        super(eventType, timestamp);
        this.ccRate = ccRate;
        this.ccCount = ccCount;
        this.ccDepth = ccDepth;
    }

    /**
     * Widens the stored short to int; a -1 for not measured comes back as -1.
     */
    public int getCCRate() {
        return ccRate;
    }

    public int getCCCount() {
        return ccCount;
    }
}
