/*
 * Lists the choosable scales of the impedance curve, each carrying its value in millimetres per
 * ohm. At present there is only one.
 */
package ch.schiller.ui.settings;

/** The amplitudes of the impedance curve of the wave displays. */
public enum EImpedanceAmplitude {
    _12_mm_per_ohm(12);

    private final double amplitude;

    EImpedanceAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    /** The amplitude in millimetres per ohm. */
    public double getAmplitude() {
        return amplitude;
    }
}
