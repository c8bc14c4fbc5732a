/*
 * Holds one quality finding as an immutable value. The constructor copies both collections, and
 * equality covers all four fields.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.data.ISignal;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** One finding on the signal quality: its type and severity, the electrodes to check and the leads affected. */
public final class QualityHint {

    private final EQualityHintType hintType;
    private final ESeverity severity;
    private final List<EElectrodePosition> electrodes;
    private final Set<ISignal> leads;

    public QualityHint(EQualityHintType hintType, ESeverity severity, Collection<EElectrodePosition> electrodes,
            Collection<? extends ISignal> leads) {
        this.hintType = Objects.requireNonNull(hintType, "hintType");
        this.severity = Objects.requireNonNull(severity, "severity");
        // List.copyOf keeps the order and rejects null elements. Set.copyOf drops duplicate leads,
        // also rejects nulls, and has no defined iteration order, so getLeads does not follow the
        // caller's order.
        this.electrodes = List.copyOf(electrodes);
        this.leads = Set.copyOf(leads);
    }

    public EQualityHintType getHintType() {
        return hintType;
    }

    public ESeverity getSeverity() {
        return severity;
    }

    public List<EElectrodePosition> getElectrodes() {
        return electrodes;
    }

    public Set<ISignal> getLeads() {
        return leads;
    }

    @Override
    public boolean equals(Object o) {
        // This also returns false for null.
        if (!(o instanceof QualityHint)) {
            return false;
        }
        QualityHint other = (QualityHint) o;
        // Electrodes are compared in order, and leads as sets.
        return hintType == other.hintType && severity == other.severity && electrodes.equals(other.electrodes)
                && leads.equals(other.leads);
    }

    @Override
    public int hashCode() {
        // The same four fields as equals, so equal hints hash alike.
        return Objects.hash(hintType, severity, electrodes, leads);
    }

    @Override
    public String toString() {
        // Yields text such as "Error ELECTRODE_OFF [RIGHT_ARM] [...]", with the set part in no
        // fixed order.
        return severity + " " + hintType + " " + electrodes + " " + leads;
    }
}
