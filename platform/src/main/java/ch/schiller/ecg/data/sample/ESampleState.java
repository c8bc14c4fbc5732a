/*
 * Names state bits by their id. Only InvalidData, bit 0x01, is named, and getStateId gives that
 * bit for building or testing a state byte.
 */
package ch.schiller.ecg.data.sample;

/**
 * Bits of a sample's state byte. The bits 0x3f are error bits: a sample is valid when none of them
 * is set. Bit 0x80 marks simulated data.
 */
public enum ESampleState {
    /** The value is not usable, for example no value arrived or the electrode was off. */
    InvalidData(0x01);

    private final int stateId;

    ESampleState(int stateId) {
        this.stateId = stateId;
    }

    public int getStateId() {
        return stateId;
    }
}
