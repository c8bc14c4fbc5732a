/*
 * Gives a read-only measurement set by holding a MutableMeasurementSet that it never changes and
 * passing every read to it. The public constructors copy their source, createWithoutClone skips
 * the copy for a MutableMeasurementSet, and cloneReadOnly returns this. Equality and hash come
 * from the held set.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.data.ISignal;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/** A read-only measurement set. */
public final class ImmutableMeasurementSet implements IImmutableMeasurementSet {
    private static final long serialVersionUID = 1L;

    /** Never changed through this object; a copy unless made by {@link #createWithoutClone}. */
    private final MutableMeasurementSet measurements;

    /** An empty set. */
    public ImmutableMeasurementSet() {
        this.measurements = new MutableMeasurementSet();
    }

    /** A copy of the other set. */
    public ImmutableMeasurementSet(IMeasurementSet other) {
        this.measurements = new MutableMeasurementSet(other);
    }

    private ImmutableMeasurementSet(MutableMeasurementSet measurements) {
        this.measurements = measurements;
    }

    /**
     * Wraps the set without copying it, for a set that its creator no longer changes: later
     * changes to a wrapped MutableMeasurementSet would show through. An immutable set is returned
     * as it is; any other set is copied.
     */
    public static IImmutableMeasurementSet createWithoutClone(IMeasurementSet set) {
        // A set that is already read-only is shared as it is, including a MeasurementSetAdapter. A
        // MutableMeasurementSet is wrapped through the private constructor, and any other set is
        // copied through the public one.
        if (set instanceof IImmutableMeasurementSet) {
            return (IImmutableMeasurementSet) set;
        }
        if (set instanceof MutableMeasurementSet) {
            return new ImmutableMeasurementSet((MutableMeasurementSet) set);
        }
        return new ImmutableMeasurementSet(set);
    }

    @Override
    public Measurement get(ISignal signal) {
        return measurements.get(signal);
    }

    @Override
    public Set<ISignal> getSignals() {
        return measurements.getSignals();
    }

    @Override
    public Collection<Measurement> getMeasurements() {
        return measurements.getMeasurements();
    }

    @Override
    public Iterator<Measurement> iterator() {
        return getMeasurements().iterator();
    }

    /** Returns this set, as it does not change. */
    @Override
    public IImmutableMeasurementSet cloneReadOnly() {
        return this;
    }

    @Override
    public IMutableMeasurementSet cloneWritable() {
        return new MutableMeasurementSet(this);
    }

    @Override
    public boolean equals(Object o) {
        // Only another ImmutableMeasurementSet can be equal; a MutableMeasurementSet or
        // MeasurementSetAdapter with the same measurements is not. Signal order is ignored, as the
        // held sets compare their maps.
        return o instanceof ImmutableMeasurementSet && measurements.equals(((ImmutableMeasurementSet) o).measurements);
    }

    @Override
    public int hashCode() {
        return measurements.hashCode();
    }

    @Override
    public String toString() {
        return measurements.toString();
    }
}
