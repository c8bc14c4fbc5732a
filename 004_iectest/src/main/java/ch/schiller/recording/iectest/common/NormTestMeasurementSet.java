/*
 * Groups the measurements of one type by signal, keeps their insertion order, and judges them
 * together.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The measurements of one type (for example the R amplitude) keyed by their signal (the lead, or the interval). */
public final class NormTestMeasurementSet {

    private final ECTSMeasurement measurementType;
    private final Map<ISignal, NormTestMeasurement> measurements = new LinkedHashMap<>();

    /** The set shares the given measurements; a later one of the same signal replaces an earlier one. */
    public NormTestMeasurementSet(ECTSMeasurement measurementType, Collection<NormTestMeasurement> measurements) {
        this.measurementType = measurementType;
        // The collection's order is kept, and getSignals reports the signals in that order.
        measurements.forEach(m -> this.measurements.put(m.getSignal(), m));
    }

    /** A deep copy: the measurements are copied too. */
    public NormTestMeasurementSet(NormTestMeasurementSet copy) {
        this.measurementType = copy.measurementType;
        copy.measurements.forEach((signal, m) -> measurements.put(signal, new NormTestMeasurement(m)));
    }

    public ECTSMeasurement getMeasurementType() {
        return measurementType;
    }

    public Set<ISignal> getSignals() {
        // A read-only view of the keys: it follows the map and keeps its order, but removing
        // through it throws.
        return Collections.unmodifiableSet(measurements.keySet());
    }

    /** The measurement of the signal, or null. */
    public NormTestMeasurement getNormMeasurement(ISignal signal) {
        return measurements.get(signal);
    }

    /** True when every measurement of the set is valid (also when it is empty). */
    public boolean isResultValid() {
        // An empty set passes because allMatch over no elements is true; one failing measurement
        // makes the whole set fail.
        return measurements.values().stream().allMatch(NormTestMeasurement::isResultValid);
    }
}
