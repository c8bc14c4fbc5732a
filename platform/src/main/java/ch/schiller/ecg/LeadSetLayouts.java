/*
 * Splits a configuration's ordered leads into a given number of equally tall columns.
 */
package ch.schiller.ecg;

import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.List;

/** Builds {@link LeadSetLayout}s. */
public final class LeadSetLayouts {

    private LeadSetLayouts() {
    }

    /**
     * Splits the leads of the configuration, in the given order, into that many columns. Every
     * column but the last holds ceil(leads / columns) leads; 12 leads in 2 columns give 6 and 6,
     * and a configuration without leads gives empty columns.
     */
    public static LeadSetLayout layoutByColumnCount(ELeadConfiguration config, ELeadOrder order, int columnCount) {
        // Zero columns would divide by zero below.
        if (columnCount < 1) {
            throw new IllegalArgumentException("At least one column: " + columnCount);
        }
        List<ISignal> signals = config.getSignals(order == null ? ELeadOrder.STANDARD : order);
        // Ceiling division: 12 leads in 5 columns give 3 rows, so the columns hold 3, 3, 3, 3 and
        // 0 leads, and 9 leads in 4 columns give 3, 3, 3 and 0.
        int rows = (signals.size() + columnCount - 1) / columnCount;
        List<List<ISignal>> columns = new ArrayList<>();
        for (int col = 0; col < columnCount; col++) {
            // Clamping to the size keeps subList valid when the leads run out before the columns
            // do.
            int from = Math.min(col * rows, signals.size());
            columns.add(signals.subList(from, Math.min(from + rows, signals.size())));
        }
        return new LeadSetLayout(columns);
    }
}
