/*
 * Holds, for one waveform, the reference global measurements keyed by signal, together with the
 * recorded sample data and measurement set. A recorder builds it from the reference measurements
 * and then fills it. setGlobalMeasurementResult writes measured values into the shared
 * NormTestMeasurement objects, the setters store the sample lists, measurements and test time, and
 * isResultValid judges the result. The copy constructor gives a subclass an independent result
 * whose measurements can be filled again.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of recording one test waveform: the reference values of its global measurements (intervals),
 * filled with what the ECG measurement found, and the recorded, filtered and averaged ECG.
 *
 * @param <T> the waveforms of the test (CTS or CSE)
 */
public class NormRecordingResult<T extends Enum<T>> {

    private final T waveFormType;
    /** The global measurements by signal; each is filled in place. */
    protected final Map<ISignal, NormTestMeasurement> globalMeasurements = new LinkedHashMap<>();
    /**
     * The sample lists, measurement set and test time stay null until their setters are called.
     */
    protected IImmutableSampleList2D rawWaveData;
    protected IImmutableSampleList2D filteredWaveData;
    protected IImmutableSampleList2D averageWaveData;
    protected IImmutableMeasurementSet etmMeasurements;
    protected ZonedDateTime testTime;

    public NormRecordingResult(T waveFormType, Collection<NormTestMeasurement> globalMeasurements) {
        this.waveFormType = waveFormType;
        // Measurements are kept in insertion order. A later measurement of the same signal
        // replaces the earlier one, and the caller's objects are stored, not copied.
        globalMeasurements.forEach(m -> this.globalMeasurements.put(m.getSignal(), m));
    }

    /** A copy whose measurements are copied; the wave data (immutable) is shared. */
    protected NormRecordingResult(NormRecordingResult<T> copy) {
        this.waveFormType = copy.waveFormType;
        // Each measurement is copied, so setting values on the copy leaves the original unchanged.
        copy.globalMeasurements.forEach((signal, m) -> globalMeasurements.put(signal, new NormTestMeasurement(m)));
        this.rawWaveData = copy.rawWaveData;
        this.filteredWaveData = copy.filteredWaveData;
        this.averageWaveData = copy.averageWaveData;
        this.etmMeasurements = copy.etmMeasurements;
        this.testTime = copy.testTime;
    }

    public T getWaveFormType() {
        return waveFormType;
    }

    /** The global measurements as a set of type {@link ECTSMeasurement#Globals}; it shares the measurements. */
    public NormTestMeasurementSet getNormGlobalMeasurementSet() {
        // A set taken before setGlobalMeasurementResult therefore shows the values set afterwards.
        return new NormTestMeasurementSet(ECTSMeasurement.Globals, globalMeasurements.values());
    }

    /**
     * Sets the measured value of a global measurement, converted to the resolution (for example ms). A
     * signal the reference data or the measurement lacks is left as it is.
     */
    public void setGlobalMeasurementResult(IMeasurementSet etmResults, EResolution resolution, ECalculatedSignal signal) {
        NormTestMeasurement measurement = globalMeasurements.get(signal);
        Measurement measured = etmResults.get(signal);
        if (measurement != null && measured != null) {
            // The measured value is converted from its own factor to the requested resolution and
            // then replaces the stored value, which is 0 until set.
            measurement.setEtmValue(measured.getFactor().convertToResolution(resolution, measured.getValue()));
        }
    }

    /** True when every global measurement is within its accepted deviance. */
    public boolean isResultValid() {
        // allMatch on an empty map gives true, so a result with no global measurements counts as
        // valid.
        return globalMeasurements.values().stream().allMatch(NormTestMeasurement::isResultValid);
    }

    public IImmutableSampleList2D getRawWaveData() {
        return rawWaveData;
    }

    public void setRawWaveData(IImmutableSampleList2D rawWaveData) {
        this.rawWaveData = rawWaveData;
    }

    public IImmutableSampleList2D getFilteredWaveData() {
        return filteredWaveData;
    }

    public void setFilteredWaveData(IImmutableSampleList2D filteredWaveData) {
        this.filteredWaveData = filteredWaveData;
    }

    public IImmutableSampleList2D getAverageWaveData() {
        return averageWaveData;
    }

    public void setAverageWaveData(IImmutableSampleList2D averageWaveData) {
        this.averageWaveData = averageWaveData;
    }

    public IImmutableMeasurementSet getETMMeasurements() {
        return etmMeasurements;
    }

    public void setEtmMeasurements(IImmutableMeasurementSet etmMeasurements) {
        this.etmMeasurements = etmMeasurements;
    }

    /** When the measured values were filled in. */
    public ZonedDateTime getTestTime() {
        return testTime;
    }

    public void setTestTime(ZonedDateTime testTime) {
        this.testTime = testTime;
    }
}
