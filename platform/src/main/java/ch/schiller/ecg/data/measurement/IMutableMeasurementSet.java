/*
 * Adds changes to a measurement set; put replaces by signal, which keeps one measurement per
 * signal.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.data.ISignal;

import java.util.Collection;

/** A measurement set that can be changed. */
public interface IMutableMeasurementSet extends IMeasurementSet {

    /** Adds the measurement, replacing the one of the same signal; returns the replaced one or null. */
    Measurement put(Measurement measurement);

    /** Adds every measurement of the other set, replacing those of the same signals. */
    default void putAll(IMeasurementSet other) {
        // Each put replaces by signal, so a measurement already here is lost even if the incoming
        // one for that signal has another resolution.
        for (Measurement measurement : other) {
            put(measurement);
        }
    }

    /** Removes every measurement whose signal is not among the given ones. */
    void retainAll(Collection<? extends ISignal> signals);

    /** Removes the measurement of the signal; returns it or null. */
    Measurement remove(ISignal signal);
}
