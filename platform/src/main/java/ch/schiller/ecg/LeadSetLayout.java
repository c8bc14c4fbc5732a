/*
 * Holds leads as a fixed grid of columns, which may differ in length. It reports the column count,
 * the height of the longest column and the lead in each cell.
 */
package ch.schiller.ecg;

import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Leads split into columns, as a report prints them side by side. */
public final class LeadSetLayout {

    private final List<List<ISignal>> columns;

    public LeadSetLayout(List<List<ISignal>> columns) {
        // Each column is copied into an unmodifiable list, so later changes to the lists passed
        // in, such as subList views, do not show here.
        List<List<ISignal>> copy = new ArrayList<>();
        for (List<ISignal> column : columns) {
            copy.add(Collections.unmodifiableList(new ArrayList<>(column)));
        }
        this.columns = Collections.unmodifiableList(copy);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** The number of leads in the longest column. */
    public int getRowCount() {
        int rows = 0;
        for (List<ISignal> column : columns) {
            rows = Math.max(rows, column.size());
        }
        return rows;
    }

    /** The lead at the given place, or null where a short column has none. */
    public ISignal getSignal(int column, int row) {
        List<ISignal> signals = columns.get(column);
        // A row past the end of a short column gives null, but a column index out of range throws
        // from List.get.
        return row < signals.size() ? signals.get(row) : null;
    }

    /** The leads of one column, top to bottom. */
    public List<ISignal> getSignalsForColumn(int column) {
        return columns.get(column);
    }
}
