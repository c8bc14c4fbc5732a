/*
 * Mutable holder for one table row: the waveform the row belongs to and a map from lead to its
 * normalized measurement.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;

import java.util.HashMap;
import java.util.Map;

public final class ReportCTSResultTableRow {
	private ECTSNormData ctsNormData;
	private Map<ISignal, NormTestMeasurement> measurements;

	public ReportCTSResultTableRow() {
		this.measurements = new HashMap<>();
	}

	public ECTSNormData getCtsNormData() {
		return ctsNormData;
	}

	public void setCtsNormData(final ECTSNormData ctsNormData) {
		this.ctsNormData = ctsNormData;
	}

	public Map<ISignal, NormTestMeasurement> getMeasurements() {
		return measurements;
	}

	/**
	 * Stores the given map itself, so later addMeasurement calls write into the caller's map.
	 */
	public void setMeasurements(final Map<ISignal, NormTestMeasurement> measurements) {
		this.measurements = measurements;
	}

	/**
	 * Adding a lead again replaces its earlier measurement.
	 */
	public void addMeasurement(final ISignal lead, final NormTestMeasurement measurement) {
		this.measurements.put(lead, measurement);
	}
}
