/*
 * Immutable holder that pairs one measured chunk (its time, raw rhythm samples, average beat and
 * measurement set) with the reference chunk it is compared against, plus a validity flag. The
 * constructor sets every field once and the getters only return them. getSignalWithHighestValue
 * ranks the average-beat signals by the absolute value of one lead-specific measurement.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.util.Collections;
import java.util.List;

/**
 * This class wraps a measurement result from ETM together with the reference data (wave, average beat and
 * measurements) that is used for comparison.
 */
public final class ExerciseMeasurementResult {
    /**
     * False when ETM could not measure the chunk; ExerciseMeasurer then passes null measurements
     * and an empty average beat.
     */
    private final boolean valid;
    private final int referenceTime;
    private final IImmutableSampleList2D referenceWave;
    private final IImmutableSampleList2D referenceAverage;
    private final IImmutableMeasurementSet referenceMeasurements;

    /**
     * Elapsed milliseconds at which this chunk was stamped, on the same clock as referenceTime.
     */
    private final int time;
    private final IImmutableSampleList2D rhythmSamples;
    private final IImmutableSampleList2D averageSamples;
    /**
     * May be null when valid is false.
     */
    private final IImmutableMeasurementSet measurements;

    public ExerciseMeasurementResult(boolean valid,
                                     int referenceTime, IImmutableSampleList2D referenceWave, IImmutableSampleList2D referenceAverage, IImmutableMeasurementSet referenceMeasurements,
                                     int time, IImmutableSampleList2D rhythmSamples, IImmutableSampleList2D averageSamples, IImmutableMeasurementSet measurements) {
        this.valid = valid;
        this.referenceTime = referenceTime;
        this.referenceWave = referenceWave;
        this.referenceAverage = referenceAverage;
        this.referenceMeasurements = referenceMeasurements;
        this.time = time;
        this.rhythmSamples = rhythmSamples;
        this.averageSamples = averageSamples;
        this.measurements = measurements;
    }

    public boolean isValid() {
        return valid;
    }

    public int getReferenceTime() {
        return referenceTime;
    }

    public IImmutableSampleList2D getReferenceWave() {
        return referenceWave;
    }

    public IImmutableSampleList2D getReferenceAverage() {
        return referenceAverage;
    }

    public IImmutableMeasurementSet getReferenceMeasurements() {
        return referenceMeasurements;
    }

    public int getTime() {
        return time;
    }

    public IImmutableSampleList2D getRhythmSamples() {
        return rhythmSamples;
    }

    public IImmutableSampleList2D getAverageBeat() {
        return averageSamples;
    }

    public IImmutableMeasurementSet getMeasurements() {
        return measurements;
    }

    /**
     * Returns the (single) signal for the given measurement with the highest absolute value.
     *
     * @param measurement The measurement, e.g. ST measurement or Rpeak amplitude
     * @return The signal, e.g. lead I or AVF
     */
    public ISignal getSignalWithHighestValue(ELeadMeasurement measurement) {
        // The lead list comes from the average beat's metadata, and each entry is mapped to its
        // lead-specific signal for the requested measurement.
        List<ISignal> signalIds = averageSamples.getMetaData().getSignalIds();
        // Sorting is ascending by absolute value, with a missing measurement counted as 0.
        // Collections.sort is stable, so among equal values the lead listed last keeps the last
        // slot and is returned.
        Collections.sort(signalIds, (s1, s2) -> {
            Measurement m1 = measurements.get(measurement.getSignalForLead(s1));
            Measurement m2 = measurements.get(measurement.getSignalForLead(s2));
            return Integer.compare(m1 != null ? Math.abs(m1.getValue()) : 0, m2 != null ? Math.abs(m2.getValue()) : 0);
        });
        // Takes the last element, the largest. An empty signal list makes get(-1) throw
        // IndexOutOfBoundsException.
        return signalIds.get(signalIds.size() - 1);
    }

}
