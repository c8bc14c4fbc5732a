package ch.schiller.reporting;

import ch.schiller.ecg.data.sample.meta.Resolution;

import java.util.Locale;

/** A vertical scale of a wave: how many millimetres one unit of the signal (mV, Ohm) takes. */
public interface IAmplitudeScale {

    /** Millimetres per unit of the signal. */
    float getMillimeterPerUnit();

    /** The unit of the scale, for example one millivolt. */
    Resolution getUnit();

    /** The scale as printed, for example "10 mm/mV". */
    String toDisplayString(Locale locale);
}
