/*
 * Describes signal grid layouts by column count, row count and number of signals shown. Full grids
 * show columns times rows, e.g. _2x6 gives 2·6=12. _6_3 and _8_7 fill fewer cells than the grid
 * holds (9 of 12, 15 of 16).
 */
package ch.schiller.recording.ui;

public enum EViewLayout {
	Undefined(0, 0, 0),	
	_1x1(1, 1, 1),
	_1x3(1, 3, 3),
	_1x4(1, 4, 4),
	_1x6(1, 6, 6),
	_1x9(1, 9, 9),
	_1x12(1, 12, 12),
	_1x15(1, 15, 15),
	_1x16(1, 16, 16),
	_6_3(2, 6, 9),
	_2x6(2, 6, 12),
	_8_7(2, 8, 15),
	_2x8(2, 8, 16),
	_3x3(3, 3, 9),
	_4x3(4, 3, 12),
	_5x3(5, 3, 15),
	_4x4(4, 4, 16);
	
	private final int columnCount;
	private final int rowCount;
	private final int signalCount;
	
	private EViewLayout(int columnCount, int rowCount, int signalCount)
	{
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.signalCount = signalCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getSignalCount() {
		return signalCount;
	}
	
	
}
