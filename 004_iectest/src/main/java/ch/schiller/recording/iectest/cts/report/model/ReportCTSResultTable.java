/*
 * Collects, for one measurement type, one row per recording result; each row holds that type's
 * normalized measurement for twelve listed ECG leads. Rows accumulate in call order through
 * repeated fillData calls.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.ArrayList;
import java.util.List;

public final class ReportCTSResultTable {
	private final ECTSMeasurement tableType;
	private final List<ReportCTSResultTableRow> tableRows;

	public ReportCTSResultTable(final ECTSMeasurement tableType) {
		this.tableType = tableType;
		this.tableRows = new ArrayList<>();
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter the table.
	 */
	public List<ReportCTSResultTableRow> getTableRows() {
		return tableRows;
	}

	public ECTSMeasurement getTableType() {
		return tableType;
	}

	public void fillData(final CTSRecordingResult results) {
		// Only the set for this table's measurement type is read from the result.
		final NormTestMeasurementSet normLeadMeasurementMap = results.getNormLeadMeasurementMap(tableType);
		final ReportCTSResultTableRow row = new ReportCTSResultTableRow();
		row.setCtsNormData(results.getWaveFormType());
		// Copies exactly these twelve leads: I, II, III, aVR, aVL, aVF and V1 to V6. Any other
		// lead in the set is not taken over.
		row.addMeasurement(EECGSignal.ECG_I, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_I));
		row.addMeasurement(EECGSignal.ECG_II, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_II));
		row.addMeasurement(EECGSignal.ECG_III, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_III));

		row.addMeasurement(EECGSignal.ECG_aVR, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_aVR));
		row.addMeasurement(EECGSignal.ECG_aVL, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_aVL));
		row.addMeasurement(EECGSignal.ECG_aVF, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_aVF));

		row.addMeasurement(EECGSignal.ECG_V1, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V1));
		row.addMeasurement(EECGSignal.ECG_V2, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V2));
		row.addMeasurement(EECGSignal.ECG_V3, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V3));
		row.addMeasurement(EECGSignal.ECG_V4, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V4));
		row.addMeasurement(EECGSignal.ECG_V5, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V5));
		row.addMeasurement(EECGSignal.ECG_V6, normLeadMeasurementMap.getNormMeasurement(EECGSignal.ECG_V6));
		// Calling fillData twice with the same result adds a second identical row, since nothing
		// checks for duplicates.
		tableRows.add(row);
	}
}
