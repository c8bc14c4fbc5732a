/*
 * Each constant keeps its frequency in hertz, fixed at construction.
 * SignalMetaData2D.getFilterAsDisplayText shows every constant except OFF as, for example, "~60
 * Hz".
 */
package ch.schiller.ecg.data.sample.meta;

/** The mains frequency that a powerline filter takes out, or OFF. */
public enum EPowerlineFilter {
    OFF(0),
    HZ_50(50),
    HZ_60(60);

    private final int frequency;

    EPowerlineFilter(int frequency) {
        this.frequency = frequency;
    }

    /** The filtered frequency in hertz, 0 for OFF. */
    public int getFrequency() {
        return frequency;
    }
}
