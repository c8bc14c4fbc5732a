/*
 * Lays out per-lead measurements as a grid, with one column per signal of the Standard12
 * configuration in STANDARD order and one row per measurement in ROWS. A cell is resolved in two
 * steps: the row's measurement selects a set from the map, then the column's lead selects the
 * measurement within that set. The counts and names are taken from the same COLS and ROWS that
 * these lookups index, so they always agree.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.common.report.AbstractMeasurementTableComponent;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.List;
import java.util.Map;

/**
 * Table rendering component for NormTest Lead measurements.
 * 
 */
public final class LeadMeasurementsTable extends AbstractMeasurementTableComponent {
	//Leads
	private static final List<ISignal> COLS = ELeadConfiguration.Standard12.getSignals(ELeadOrder.STANDARD);
	// Lead measurements to display, one per row
	private static final ECTSMeasurement[] ROWS = new ECTSMeasurement[] {
		ECTSMeasurement.P_Amplitude,
		ECTSMeasurement.Q_Duration,
		ECTSMeasurement.Q_Amplitude,
		ECTSMeasurement.R_Duration,
		ECTSMeasurement.R_Amplitude,
		ECTSMeasurement.S_Duration,
		ECTSMeasurement.S_Amplitude,
		ECTSMeasurement.ST_Amplitude,
		ECTSMeasurement.T_Amplitude
	};
	
	/**
	 * Per-measurement result sets, keyed by the ROWS entries. A key may be absent.
	 */
	private final Map<ECTSMeasurement, NormTestMeasurementSet> data;

	/**
	 * @param data Data
	 */
	public LeadMeasurementsTable(Map<ECTSMeasurement, NormTestMeasurementSet> data) {
		super(true, DEFAULT_ROW_HEIGHT);
		this.data = data;
	}

	@Override
	protected NormTestMeasurement getMeasurement(int column, int row) {
		NormTestMeasurementSet leadMeasurements = data.get(ROWS[row]);
		// If the map has no set for this row's measurement, every cell in that row gets null
		// rather than an exception.
		return leadMeasurements != null ? leadMeasurements.getNormMeasurement(COLS.get(column)) : null;
	}
	
	@Override
	protected int getColumnCount() {
		return COLS.size();
	}

	@Override
	protected String getColumnName(int colIdx) {
		return COLS.get(colIdx).getDisplayName();
	}

	@Override
	protected int getRowCount() {
		return ROWS.length;
	}
	
	@Override
	protected String getRowName(int rowIdx) {
		return ROWS[rowIdx].getDisplayName();
	}
}
