/*
 * Holds the reference results of one CTS run, one CTSRecordingResult per waveform type, together
 * with a free-text description. Lookups go by waveform, and getLeadMeasurement drills down to the
 * measurement for a single lead.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CTSTestResults {

	private final Map<ECTSNormData, CTSRecordingResult> recordingResultMap;
	private String testDescription;
	
	/**
	 * Results are keyed by their own waveform type. If two share a type, the later one replaces
	 * the earlier. The description stays null until it is set.
	 */
	public CTSTestResults(List<CTSRecordingResult> testDefinitions) {
		this.recordingResultMap = new EnumMap<>(ECTSNormData.class);
		testDefinitions.forEach(def -> recordingResultMap.put(def.getWaveFormType(), def));
	}
	
	/**
	 * Each recording result is rebuilt through its copy constructor, so the new map does not share
	 * CTSRecordingResult instances with the source.
	 */
	public CTSTestResults(CTSTestResults copy) {
		this.testDescription = copy.testDescription;
		this.recordingResultMap = new EnumMap<>(ECTSNormData.class);
		copy.recordingResultMap.forEach((normData, waveFormTest) -> {
			recordingResultMap.put(normData, new CTSRecordingResult(waveFormTest));
		});
	}

	public String getTestDescription() {
		return testDescription;
	}

	public void setTestDescription(String testDescription) {
		this.testDescription = testDescription;
	}

	/**
	 * Returns null for a waveform that has no result.
	 */
	public CTSRecordingResult getDataForWaveForm(ECTSNormData waveForm) {
		return recordingResultMap.get(waveForm);
	}
	
	/**
	 * A waveform missing from the map, or a measurement type or lead missing below it, makes this
	 * chain fail on the null link.
	 */
	public NormTestMeasurement getLeadMeasurement(ECTSNormData waveForm, ECTSMeasurement measurement, ISignal lead) {
		return recordingResultMap.get(waveForm).getNormLeadMeasurementMap(measurement).getNormMeasurement(lead);
	}
}
