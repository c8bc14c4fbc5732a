/*
 * Records a connection of defibrillation electrodes as an event of the fixed type
 * DEFI_ELECTRODE_CONNECTED, built only from the time and the kind of electrodes.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EElectrodeType;

/** Defibrillation electrodes were connected. */
public class DefiElectrodeConnectedEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final EElectrodeType electrodeType;

    public DefiElectrodeConnectedEvent(int timestamp, EElectrodeType electrodeType) {
        super(EEventType.DEFI_ELECTRODE_CONNECTED, timestamp);
        // A null kind is stored as Undefined, so getElectrodeType never returns null.
        this.electrodeType = electrodeType == null ? EElectrodeType.Undefined : electrodeType;
    }

    public EElectrodeType getElectrodeType() {
        return electrodeType;
    }
}
