/*
 * Lists the choosable gains of the wave displays, each carrying its value in millimetres per
 * millivolt. The constants run from smallest to largest, so their ordinal order is the gain order.
 */
package ch.schiller.ui.settings;

/** The amplitudes (gains) of the wave displays. */
public enum EWaveWidgetAmplitude {
    _2_5_mm_per_mV(2.5),
    _5_mm_per_mV(5),
    _10_mm_per_mV(10),
    _20_mm_per_mV(20),
    _40_mm_per_mV(40),
    _80_mm_per_mV(80),
    _100_mm_per_mV(100),
    _160_mm_per_mV(160),
    _320_mm_per_mV(320),
    _1000_mm_per_mV(1000);

    private final double amplitude;

    EWaveWidgetAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    /** The amplitude in millimetres per millivolt. */
    public double getAmplitude() {
        return amplitude;
    }
}
