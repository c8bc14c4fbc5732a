/*
 * Vertical scales for ECG waves in millimetres per millivolt, from 2.5 to 1000; at AMPL_10MMV a 1
 * mV deflection is drawn 10 mm tall.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.data.sample.meta.Resolution;

import java.text.NumberFormat;
import java.util.Locale;

/** Amplitude of an ECG wave in millimetres per millivolt. */
public enum ERhythmAmplitude implements IAmplitudeScale {
    AMPL_2p5MMV(2.5f),
    AMPL_5MMV(5f),
    AMPL_10MMV(10f),
    AMPL_20MMV(20f),
    AMPL_100MMV(100f),
    AMPL_1000MMV(1000f);

    private final float millimeterPerMillivolt;

    ERhythmAmplitude(float millimeterPerMillivolt) {
        this.millimeterPerMillivolt = millimeterPerMillivolt;
    }

    @Override
    public float getMillimeterPerUnit() {
        return millimeterPerMillivolt;
    }

    @Override
    public Resolution getUnit() {
        return Resolution.ONE_MILLI;
    }

    @Override
    public String toDisplayString(Locale locale) {
        // The number is formatted for the locale, so AMPL_2p5MMV prints "2.5 mm/mV" in English and
        // "2,5 mm/mV" in German.
        return NumberFormat.getNumberInstance(locale).format(millimeterPerMillivolt) + " mm/mV";
    }
}
