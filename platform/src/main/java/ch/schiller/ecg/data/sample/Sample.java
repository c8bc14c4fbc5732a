/*
 * Both checks mask the state byte: isStateOK tests the low six bits and isSimulated tests the top
 * bit. The two are independent, so a state of 0x80 is simulated and still OK.
 */
package ch.schiller.ecg.data.sample;

/** Rules for the state byte of a sample. */
public final class Sample {

    /** The error bits: a sample is valid when none of them is set. */
    private static final int ERROR_MASK = 0x3f;

    /** The bit that marks simulated data. */
    private static final int SIMULATION_FLAG = 0x80;

    private Sample() {
    }

    /** True when no error bit is set. */
    public static boolean isStateOK(byte state) {
        return (state & ERROR_MASK) == 0;
    }

    public static boolean isSimulated(byte state) {
        return (state & SIMULATION_FLAG) != 0;
    }
}
