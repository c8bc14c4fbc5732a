/*
 * Stores measurements in a LinkedHashMap keyed by signal, which gives one measurement per signal
 * and a stable iteration order. The read methods return live unmodifiable views of that map, so a
 * caller holding one sees later puts and removes. The copy constructor and both clones copy the
 * map, while the immutable Measurement objects themselves are shared.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.data.ISignal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A writable measurement set; it keeps the order in which signals were first added. Not thread-safe. */
public class MutableMeasurementSet implements IMutableMeasurementSet, Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<ISignal, Measurement> measurements = new LinkedHashMap<>();

    public MutableMeasurementSet() {
    }

    /** A set holding a copy of the other set's measurements. */
    public MutableMeasurementSet(IMeasurementSet other) {
        putAll(other);
    }

    @Override
    public Measurement get(ISignal signal) {
        return measurements.get(signal);
    }

    @Override
    public Set<ISignal> getSignals() {
        return Collections.unmodifiableSet(measurements.keySet());
    }

    @Override
    public Collection<Measurement> getMeasurements() {
        return Collections.unmodifiableCollection(measurements.values());
    }

    @Override
    public Iterator<Measurement> iterator() {
        return getMeasurements().iterator();
    }

    @Override
    public Measurement put(Measurement measurement) {
        // Replacing a signal keeps its first position in the order: putting A, then B, then a new
        // A iterates A, B.
        return measurements.put(measurement.getSignal(), measurement);
    }

    @Override
    public Measurement remove(ISignal signal) {
        return measurements.remove(signal);
    }

    @Override
    public void retainAll(Collection<? extends ISignal> signals) {
        // Removing through the key set view removes the map entries; given signals that are absent
        // here are ignored.
        measurements.keySet().retainAll(signals);
    }

    @Override
    public IImmutableMeasurementSet cloneReadOnly() {
        return new ImmutableMeasurementSet(this);
    }

    @Override
    public IMutableMeasurementSet cloneWritable() {
        return new MutableMeasurementSet(this);
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, and only another MutableMeasurementSet can match; an
        // ImmutableMeasurementSet with the same content is not equal.
        return o instanceof MutableMeasurementSet && measurements.equals(((MutableMeasurementSet) o).measurements);
    }

    @Override
    public int hashCode() {
        return measurements.hashCode();
    }

    @Override
    public String toString() {
        return measurements.values().toString();
    }
}
