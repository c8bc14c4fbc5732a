/*
 * Lays out the global measurements of one test as a table with a single value column and one row
 * per signal in GLOBAL_MEAS. Every row lookup indexes that same array, so the row count, the row
 * names and the measurements stay in step. Reordering the array reorders the table.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.common.report.AbstractMeasurementTableComponent;

/**
 * Table rendering component for NormTest global measurements.
 * 
 */
public final class GlobalMeasurementsTable extends AbstractMeasurementTableComponent {
	private static final ISignal[] GLOBAL_MEAS = new ISignal[] {
			ECalculatedSignal.PQ, ECalculatedSignal.P_DUR, ECalculatedSignal.QRS, ECalculatedSignal.QT
	};

	private final NormTestMeasurementSet globalMeasurements;

	/**
	 * @param globalMeasurements Global measurements
	 */
	public GlobalMeasurementsTable(NormTestMeasurementSet globalMeasurements) {
		super(false, DEFAULT_ROW_HEIGHT);
		this.globalMeasurements = globalMeasurements;
	}

	@Override
	protected NormTestMeasurement getMeasurement(int column, int row) {
		// The column index is ignored, because only one column exists. The result is whatever the
		// measurement set returns for the row's signal.
		return globalMeasurements.getNormMeasurement(GLOBAL_MEAS[row]);
	}

	@Override
	protected int getColumnCount() {
		return 1;
	}

	@Override
	protected String getColumnName(int colIdx) {
		// Returns null, since the single column has no name.
		return null;
	}

	@Override
	protected int getRowCount() {
		return GLOBAL_MEAS.length;
	}

	@Override
	protected String getRowName(int rowIdx) {
		return GLOBAL_MEAS[rowIdx].getDisplayName();
	}
}
