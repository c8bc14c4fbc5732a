/*
 * Presents one row of a read-only 2D sample list as a measurement set, without copying it; every
 * read builds new Measurement objects from the row's values and states. Invalid samples and
 * signals the list lacks are left out, so the set can hold fewer signals than the list. Nothing is
 * cached: each call to getMeasurements or getSignals walks all columns.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One sample of a 2D sample list seen as a measurement set: each signal whose sample is valid
 * gives a measurement of value times the resolution's mantissa at the resolution's exponent.
 */
public final class MeasurementSetAdapter implements IImmutableMeasurementSet {
    private static final long serialVersionUID = 1L;

    private final IImmutableSampleList2D samples;
    private final int sampleIdx;

    public MeasurementSetAdapter(IImmutableSampleList2D samples, int sampleIdx) {
        // The index is checked once, here; as the list is immutable, it stays in range later.
        if (sampleIdx < 0 || sampleIdx >= samples.getSampleCount()) {
            throw new IndexOutOfBoundsException("Sample " + sampleIdx + " of " + samples.getSampleCount());
        }
        this.samples = samples;
        this.sampleIdx = sampleIdx;
    }

    @Override
    public Measurement get(ISignal signal) {
        int signalIdx = samples.getMetaData().getSignalIdx(signal);
        // A negative index means the list lacks the signal.
        if (signalIdx < 0 || !samples.isSampleValid(sampleIdx, signalIdx)) {
            return null;
        }
        Resolution resolution = samples.getMetaData().getResolution();
        // The raw value is scaled by the mantissa and tagged with the exponent as its resolution:
        // value 41, mantissa 10 and exponent MILLI give 410 at MILLI.
        return new Measurement(signal, resolution.getExponent(), samples.getValue(sampleIdx, signalIdx) * resolution.getMantissa());
    }

    @Override
    public Set<ISignal> getSignals() {
        // Built from the valid measurements rather than the list's signal ids, so it matches
        // getMeasurements; LinkedHashSet keeps the list's column order.
        Set<ISignal> signals = new LinkedHashSet<>();
        for (Measurement measurement : getMeasurements()) {
            signals.add(measurement.getSignal());
        }
        return Collections.unmodifiableSet(signals);
    }

    @Override
    public Collection<Measurement> getMeasurements() {
        List<Measurement> measurements = new ArrayList<>();
        for (ISignal signal : samples.getMetaData().getSignalIds()) {
            Measurement measurement = get(signal);
            if (measurement != null) {
                measurements.add(measurement);
            }
        }
        return Collections.unmodifiableList(measurements);
    }

    @Override
    public Iterator<Measurement> iterator() {
        return getMeasurements().iterator();
    }

    /** Returns this set, as its sample list does not change. */
    @Override
    public IImmutableMeasurementSet cloneReadOnly() {
        return this;
    }

    @Override
    public IMutableMeasurementSet cloneWritable() {
        return new MutableMeasurementSet(this);
    }
}
