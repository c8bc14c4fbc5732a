/*
 * Records a defibrillator operating mode as an event of the fixed type OPERATING_MODE, built from
 * the time and the mode.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EOperatingModeState;

/** The defibrillator changed (or started in) an operating mode. */
public class OperatingModeEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final EOperatingModeState state;

    public OperatingModeEvent(int timestamp, EOperatingModeState state) {
        super(EEventType.OPERATING_MODE, timestamp);
        // A null mode is stored as Undefined, so getState never returns null.
        this.state = state == null ? EOperatingModeState.Undefined : state;
    }

    public EOperatingModeState getState() {
        return state;
    }
}
