/*
 * Records one delivered shock as an event of the fixed type SHOCK; energy and impedance are kept
 * as shorts, so values above 32767 cannot be held, and the getters widen them to int with -1 kept
 * as -1.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** A delivered shock: its energy (J) and the patient impedance (ohm); -1 for a value not measured. */
public class ShockEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short energy;
    private final short impedance;

    public ShockEvent(int timestamp, short energy, short impedance) {
        super(EEventType.SHOCK, timestamp);
        this.energy = energy;
        this.impedance = impedance;
    }

    public int getEnergy() {
        return energy;
    }

    public int getImpedance() {
        return impedance;
    }
}
