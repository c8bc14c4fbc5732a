/*
 * Holds one recording result for each CSE dataset, keyed by the result's own waveform type, along
 * with an optional free-text description. Lookups go by dataset, or by dataset and signal for a
 * single global measurement.
 */
package ch.schiller.recording.iectest.cse;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestMeasurement;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CSETestResults {

    private final Map<ECSEDataset, NormRecordingResult<ECSEDataset>> recordingResultMap = new EnumMap<>(ECSEDataset.class);

    private String testDescription;

    public CSETestResults(final List<NormRecordingResult<ECSEDataset>> testDefinitions) {
        // If two definitions share a waveform type, the later one replaces the earlier.
        testDefinitions.forEach(def -> recordingResultMap.put(def.getWaveFormType(), def));
    }

    public String getTestDescription() {
        return testDescription;
    }

    public void setTestDescription(final String testDescription) {
        this.testDescription = testDescription;
    }

    public NormRecordingResult<ECSEDataset> getDataForWaveForm(final ECSEDataset waveForm) {
        return recordingResultMap.get(waveForm);
    }

    public NormTestMeasurement getGlobalMeasurement(final ECSEDataset waveForm, final ISignal measurement) {
        // Throws NullPointerException when no result is stored for the waveform.
        return recordingResultMap.get(waveForm).getNormGlobalMeasurementSet().getNormMeasurement(measurement);
    }
}
