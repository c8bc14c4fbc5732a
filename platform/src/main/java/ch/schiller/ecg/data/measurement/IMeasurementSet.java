/*
 * Defines read access to measurements keyed by signal. The default helpers all go through get or
 * getMeasurements, so an implementation supplies get, getSignals, getMeasurements, iteration and
 * the copies.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.data.ISignal;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/** Measurements keyed by their signal; at most one per signal. */
public interface IMeasurementSet extends Iterable<Measurement> {

    /** The measurement of the signal, or null. */
    Measurement get(ISignal signal);

    /**
     * A null from get is read as absent, so an implementation must return null, not throw, for a
     * signal it lacks.
     */
    default Optional<Measurement> getOptional(ISignal signal) {
        return Optional.ofNullable(get(signal));
    }

    default boolean containsMeasurementFor(ISignal signal) {
        return get(signal) != null;
    }

    Set<ISignal> getSignals();

    Collection<Measurement> getMeasurements();

    default boolean isEmpty() {
        return getMeasurements().isEmpty();
    }

    /** A read-only copy; later changes to this set do not reach it. */
    IImmutableMeasurementSet cloneReadOnly();

    /** A writable copy; changes to it do not reach this set. */
    IMutableMeasurementSet cloneWritable();
}
