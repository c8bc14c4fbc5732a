/*
 * Builds the list of signals that a grid of curves draws for a lead configuration. The ordering
 * itself is left to the configuration's getSignals, for the chosen order of the limb leads.
 */
package ch.schiller.ecg.pdms.model;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The order in which the leads of a lead configuration are laid out on a grid of curves. */
public final class LeadOrderUtil {

    private LeadOrderUtil() {
    }

    /**
     * The leads of the configuration in the given lead order, as a layout of curves fills them in: column by column,
     * rowCount leads to a column. A layout with fewer places than leads shows the first ones (and pages through the
     * rest); a layout with more places than leads leaves the last ones empty.
     *
     * @param leadConfig the lead configuration; UNDEFINED or null gives an empty list
     * @param leadOrder the order of the limb leads; null means STANDARD
     * @param rowCount the rows of the layout; the order of the leads does not depend on it
     */
    public static List<ISignal> getSignalsForLeadConfiguration(ELeadConfiguration leadConfig, ELeadOrder leadOrder,
            int rowCount) {
        // A null configuration returns the shared immutable empty list before any lookup.
        if (leadConfig == null) {
            return Collections.emptyList();
        }
        // A null order falls back to STANDARD, and rowCount is never read. The result is copied
        // into a new list and wrapped read-only, so callers can neither change it nor see later
        // changes to what getSignals returned.
        List<ISignal> signals = new ArrayList<>(leadConfig.getSignals(leadOrder == null ? ELeadOrder.STANDARD : leadOrder));
        return Collections.unmodifiableList(signals);
    }
}
