/*
 * Defines the per-lead measurements. Each constant builds one signal per ECG lead in its
 * constructor and keeps them in an EnumMap. getSignalForLead and containsSignalForLead look a lead
 * up in that map, and getAllLeadSpecificSignals lists the map's signals for SignalFactory to
 * register. LeadSignal derives its id, name, unit and label from its measurement and lead, and
 * deserialization resolves it back to the instance in the map.
 */
package ch.schiller.ecg;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A measurement taken in each lead. {@link #getSignalForLead(ISignal)} gives the signal under which
 * a measurement set holds its value for one lead; such a signal has the id
 * 100000 + 100 * ordinal + the lead's ordinal and the name MEASUREMENT_LEAD, e.g. R_AMPL_ECG_I.
 */
public enum ELeadMeasurement {
    PPOS_AMPL("P+", EUnit.Volt),
    PNEG_AMPL("P-", EUnit.Volt),
    Q_AMPL("Q", EUnit.Volt),
    Q_DUR("Q", EUnit.Second),
    R_AMPL("R", EUnit.Volt),
    R_DUR("R", EUnit.Second),
    S_AMPL("S", EUnit.Volt),
    S_DUR("S", EUnit.Second),
    RPR_AMPL("R'", EUnit.Volt),
    RPR_DUR("R'", EUnit.Second),
    SPR_AMPL("S'", EUnit.Volt),
    SPR_DUR("S'", EUnit.Second),
    TPOS_AMPL("T+", EUnit.Volt),
    TNEG_AMPL("T-", EUnit.Volt),
    J_AMPL("J", EUnit.Volt),
    ST_SLP("ST slope", EUnit.VoltPerSecond),
    ST_INTEG("ST integral", EUnit.Volt),
    QT_INTV("QT", EUnit.Second),
    J10_AMPL("J+10", EUnit.Volt),
    J20_AMPL("J+20", EUnit.Volt),
    J30_AMPL("J+30", EUnit.Volt),
    J40_AMPL("J+40", EUnit.Volt),
    J50_AMPL("J+50", EUnit.Volt),
    J60_AMPL("J+60", EUnit.Volt),
    J70_AMPL("J+70", EUnit.Volt),
    J80_AMPL("J+80", EUnit.Volt),
    J90_AMPL("J+90", EUnit.Volt),
    J100_AMPL("J+100", EUnit.Volt),
    J10_SLP("J+10 slope", EUnit.VoltPerSecond),
    J20_SLP("J+20 slope", EUnit.VoltPerSecond),
    J30_SLP("J+30 slope", EUnit.VoltPerSecond),
    J40_SLP("J+40 slope", EUnit.VoltPerSecond),
    J50_SLP("J+50 slope", EUnit.VoltPerSecond),
    J60_SLP("J+60 slope", EUnit.VoltPerSecond),
    J70_SLP("J+70 slope", EUnit.VoltPerSecond),
    J80_SLP("J+80 slope", EUnit.VoltPerSecond),
    J90_SLP("J+90 slope", EUnit.VoltPerSecond),
    J100_SLP("J+100 slope", EUnit.VoltPerSecond);

    /**
     * R_AMPL has ordinal 4 and ECG_I ordinal 0, so R_AMPL_ECG_I gets 100000 + 400 + 0 = 100400.
     * Lead ordinals must stay below 100, or the ids of neighbouring measurements would meet and
     * SignalFactory would reject the clash.
     */
    private static final int FIRST_ID = 100000;

    private final String displayName;
    private final EUnit baseUnit;
    private final Map<EECGSignal, LeadSignal> signals = new EnumMap<>(EECGSignal.class);

    ELeadMeasurement(String displayName, EUnit baseUnit) {
        this.displayName = displayName;
        this.baseUnit = baseUnit;
        // Only EECGSignal constants flagged as leads get a signal, so the spirometry, SA-ECG and
        // pad impedance channels have none.
        for (EECGSignal lead : EECGSignal.values()) {
            if (lead.isLead()) {
                signals.put(lead, new LeadSignal(this, lead));
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The signal of this measurement in the given lead.
     *
     * @throws IllegalArgumentException if the signal is not an ECG lead
     */
    public ISignal getSignalForLead(ISignal lead) {
        // A signal of another type, a wave that is not a lead, and null all end in the exception.
        LeadSignal signal = lead instanceof EECGSignal ? signals.get(lead) : null;
        if (signal == null) {
            throw new IllegalArgumentException("Not an ECG lead: " + lead);
        }
        return signal;
    }

    /** True when the signal is an ECG lead, so that {@link #getSignalForLead} has a signal for it. */
    public boolean containsSignalForLead(ISignal lead) {
        return lead instanceof EECGSignal && signals.containsKey(lead);
    }

    /** The signals of this measurement in every ECG lead, in the order of {@link EECGSignal}. */
    public List<ISignal> getAllLeadSpecificSignals() {
        // An EnumMap iterates in EECGSignal ordinal order, and each call builds a new list.
        return Collections.unmodifiableList(new ArrayList<>(signals.values()));
    }

    /** One measurement in one lead. Deserialization yields the shared instance. */
    public static final class LeadSignal implements ISignal {
        private static final long serialVersionUID = 1L;

        /**
         * Enum references serialise by name, so the measurement and the lead come back as the same
         * constants.
         */
        private final ELeadMeasurement measurement;
        private final EECGSignal lead;

        private LeadSignal(ELeadMeasurement measurement, EECGSignal lead) {
            this.measurement = measurement;
            this.lead = lead;
        }

        public EECGSignal getLead() {
            return lead;
        }

        @Override
        public int getId() {
            return FIRST_ID + 100 * measurement.ordinal() + lead.ordinal();
        }

        @Override
        public String getName() {
            return measurement.name() + "_" + lead.name();
        }

        @Override
        public EUnit getBaseUnit() {
            return measurement.baseUnit;
        }

        @Override
        public String getDisplayName(Locale locale) {
            // Joins the measurement's label and the lead's, so R_AMPL in ECG_I gives R I.
            return measurement.displayName + " " + lead.getDisplayName(locale);
        }

        @Override
        public String toString() {
            return getName();
        }

        /**
         * LeadSignal inherits identity equality, so returning the map's instance keeps a
         * deserialized signal equal to the one already in memory.
         */
        private Object readResolve() throws ObjectStreamException {
            return measurement.getSignalForLead(lead);
        }
    }
}
