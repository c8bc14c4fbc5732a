/*
 * Gives each electrode position a contact signal, so that a quality block's measurement set can be
 * read per electrode. The signal ids come from the declaration order, so inserting or reordering
 * constants changes the id of every constant after it. forElectrode is the reverse lookup, and the
 * ISignal methods give each constant a unit-less identity named after itself.
 */
package ch.schiller.ecg.dataprocessor.lqm;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;

import java.util.Locale;

/**
 * The electrode contact columns of a quality data block (see {@link #CONTACT_OK}). A quality block
 * has one sample and also holds, at 1 µV resolution, the noise of each lead under the lead's own
 * signal and the R and S amplitudes of the latest beat under the R_AMPL and S_AMPL lead
 * measurement signals. Ids are 90000 + the ordinal; quality data is never stored.
 */
public enum ELqmSignal implements ISignal {
    /**
     * Declaration order sets the ids, starting at 90000 here; add new constants only at the end.
     */
    ELECTRODE_RA(EElectrodePosition.RIGHT_ARM),
    ELECTRODE_LA(EElectrodePosition.LEFT_ARM),
    ELECTRODE_LL(EElectrodePosition.LEFT_LEG),
    ELECTRODE_RL(EElectrodePosition.RIGHT_LEG),
    ELECTRODE_C1(EElectrodePosition.C1),
    ELECTRODE_C2(EElectrodePosition.C2),
    ELECTRODE_C3(EElectrodePosition.C3),
    ELECTRODE_C4(EElectrodePosition.C4),
    ELECTRODE_C5(EElectrodePosition.C5),
    ELECTRODE_C6(EElectrodePosition.C6),
    ELECTRODE_C4R(EElectrodePosition.C4R);

    /** Contact value of an electrode that is properly attached. */
    public static final int CONTACT_OK = 0;
    /** Contact value of an electrode with a high skin impedance. */
    public static final int CONTACT_WEAK = 1;
    /** Contact value of an electrode that is off. */
    public static final int CONTACT_OFF = 2;

    private final EElectrodePosition electrode;

    ELqmSignal(EElectrodePosition electrode) {
        this.electrode = electrode;
    }

    public EElectrodePosition getElectrode() {
        return electrode;
    }

    /**
     * Scans all constants in order and returns the first whose electrode is the same instance.
     * Positions that have no constant, such as null, throw instead of returning null.
     */
    public static ELqmSignal forElectrode(EElectrodePosition electrode) {
        for (ELqmSignal signal : values()) {
            if (signal.electrode == electrode) {
                return signal;
            }
        }
        throw new IllegalArgumentException("No contact signal for " + electrode);
    }

    @Override
    public int getId() {
        // ELECTRODE_RA gets 90000 and ELECTRODE_C4R gets 90010.
        return 90000 + ordinal();
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public EUnit getBaseUnit() {
        // Contact values are the codes 0 to 2, not physical quantities, so they have no unit.
        return EUnit.None;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The locale is ignored, and the display name is the constant name in every language.
        return name();
    }
}
