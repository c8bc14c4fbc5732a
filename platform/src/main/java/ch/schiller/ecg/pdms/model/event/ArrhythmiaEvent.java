/*
 * Records an ARRHYTHMIA event that carries the detected kind from EArrhythmia, which the event
 * renderer translates as the first detail text.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** An arrhythmia detected in the ECG. */
public class ArrhythmiaEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final EArrhythmia arrhythmia;

    public ArrhythmiaEvent(int timestamp, EArrhythmia arrhythmia) {
        super(EEventType.ARRHYTHMIA, timestamp);
        // Stored as given; null is not replaced.
        this.arrhythmia = arrhythmia;
    }

    public EArrhythmia getArrhythmia() {
        return arrhythmia;
    }
}
