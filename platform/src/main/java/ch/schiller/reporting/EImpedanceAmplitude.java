/*
 * Vertical scales for impedance waves in millimetres per ohm, with their unit and printed form; at
 * AMPL_12MMOHM a change of 1 Ω is drawn 12 mm tall.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.data.sample.meta.Resolution;

import java.text.NumberFormat;
import java.util.Locale;

/** Amplitude of an impedance wave in millimetres per ohm. */
public enum EImpedanceAmplitude implements IAmplitudeScale {
    AMPL_6MMOHM(6f),
    AMPL_12MMOHM(12f);

    private final float millimeterPerOhm;

    EImpedanceAmplitude(float millimeterPerOhm) {
        this.millimeterPerOhm = millimeterPerOhm;
    }

    @Override
    public float getMillimeterPerUnit() {
        return millimeterPerOhm;
    }

    @Override
    public Resolution getUnit() {
        // The scale refers to one whole ohm, where the rhythm scales use one millivolt.
        return Resolution.ONE;
    }

    @Override
    public String toDisplayString(Locale locale) {
        return NumberFormat.getNumberInstance(locale).format(millimeterPerOhm) + " mm/\u03A9";
    }
}
