package ch.schiller.recording.iectest.cse.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cse.ECSEDataset;

import java.time.ZonedDateTime;

/**
 * Model backing for the recording result.
 *
 */
public final class CSERecordingResultReportModel {

	private final String testName;
	private final ECSEDataset testWaveDataType;
	private final IImmutableSampleList2D testWaveData;
	private final ZonedDateTime testTime;
	private final NormTestMeasurementSet globalMeasurements;

	/**
	 * All values are read from the result once, here. Reassigning the result's wave data or test
	 * time afterwards does not reach this model.
	 */
	public CSERecordingResultReportModel(final String testName, final NormRecordingResult<ECSEDataset> waveFormTest) {
		this.testName = testName;

		this.testWaveDataType = waveFormTest.getWaveFormType();
		this.testTime = waveFormTest.getTestTime();
		// Only the filtered wave data is kept. The raw and averaged data are not carried into the
		// report.
		this.testWaveData = waveFormTest.getFilteredWaveData();
		this.globalMeasurements = waveFormTest.getNormGlobalMeasurementSet();
	}

	/**
	 * @return The name of this test.
	 */
	public String getTestName() {
		return testName;
	}

	/**
	 * @return The type of the wave form of this recording result.
	 */
	public ECSEDataset getTestWaveDataType() {
		return testWaveDataType;
	}

	/**
	 * @return The time the test was performed.
	 */
	public ZonedDateTime getTestTime() {
		return testTime;
	}

	/**
	 * @return Gets the wave data of this test.
	 */
	public IImmutableSampleList2D getTestWaveData() {
		return testWaveData;
	}

	/**
	 * Gets the global measurement for a given signal.
	 *
	 * @param signal
	 * @return The norm test measurement of the given signal.
	 */
	public NormTestMeasurement getGlobalMeasurement(final ISignal signal) {
		return globalMeasurements.getNormMeasurement(signal);
	}

	/**
	 * Gets the global measurements of type {@link NormTestMeasurementSet}
	 * @return The global measurements of this test.
	 */
	public NormTestMeasurementSet getGlobalMeasurements() {
		return globalMeasurements;
	}
}
