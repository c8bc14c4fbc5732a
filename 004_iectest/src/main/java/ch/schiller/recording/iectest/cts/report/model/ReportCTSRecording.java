package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-waveform report data. Every field is read from the result once, at construction.
 */
public final class ReportCTSRecording {

	private final String testName;

	private final ECTSNormData testWaveDataType;

	private final IImmutableSampleList2D testWaveData;

	private final ZonedDateTime testTime;

	private final Map<ECTSMeasurement, NormTestMeasurementSet> leadMeasurements;
	private final NormTestMeasurementSet globalMeasurements;

	private final boolean resultValid;

	public ReportCTSRecording(final String testName, final CTSRecordingResult waveFormTest) {
		this.testName = testName;
		this.resultValid = waveFormTest.isResultValid();
		this.testWaveDataType = waveFormTest.getWaveFormType();
		this.testTime = waveFormTest.getTestTime();
		this.testWaveData = waveFormTest.getFilteredWaveData();
		this.globalMeasurements = waveFormTest.getNormGlobalMeasurementSet();
		// Filled only in the constructor. Callers get it through an unmodifiable view.
		this.leadMeasurements = new HashMap<>();

		// One entry per lead-specific type. The previous value returned by put is ignored, so a
		// repeated type keeps its last set.
		ECTSMeasurement.leadSpecificTypes().forEach(type -> {
			final NormTestMeasurementSet set = leadMeasurements.put(type, waveFormTest.getNormLeadMeasurementMap(type));
		});
	}

	/**
	 * @return Whether the test was valid or not.
	 */
	public boolean isResultValid() {
		return this.resultValid;
	}

	/**
	 * Human readable string for the current test.
	 *
	 * @return Test-name like "1 of 5"
	 */
	public String getTestName() {
		return this.testName;
	}

	/**
	 * The synthetic test-signal that was used for testing.
	 *
	 * @return The test-signal type
	 */
	public ECTSNormData getTestWaveDataType() {
		return this.testWaveDataType;
	}

	/**
	 * @return The date and time of the test.
	 */
	public ZonedDateTime getTestTime() {
		return this.testTime;
	}

	/**
	 * @return The (sampled) wave-data that was used for testing.
	 */
	public IImmutableSampleList2D getTestWaveData() {
		return this.testWaveData;
	}

	/**
	 * @param signal Signal to get measurement for
	 * @return Global measurement for given wave-form data and given signal
	 */
	public NormTestMeasurement getGlobalMeasurement(final ISignal signal) {
		return this.globalMeasurements.getNormMeasurement(signal);
	}

	/**
	 * @return All global measurements for given wave-form data
	 */
	public NormTestMeasurementSet getGlobalMeasurements() {
		return this.globalMeasurements;
	}

	/**
	 * @param measurementType Measurement Type for the requested set of measurements
	 * @return All measurements for the requested type
	 */
	public NormTestMeasurementSet getLeadMeasurements(final ECTSMeasurement measurementType) {
		// Returns null for a type that is not lead-specific.
		return this.leadMeasurements.get(measurementType);
	}

	/**
	 * @return All measurements
	 */
	public Map<ECTSMeasurement, NormTestMeasurementSet> getLeadMeasurements() {
		return Collections.unmodifiableMap(this.leadMeasurements);
	}
}
