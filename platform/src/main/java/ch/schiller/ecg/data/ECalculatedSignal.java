/*
 * Defines the results an ECG measurement calculates over all leads as signals, each with a label
 * and base unit, and derives each id from the ordinal.
 */
package ch.schiller.ecg.data;

import java.util.Locale;

/**
 * Results that the ECG measurement calculates over all leads. Ids are 2000 + the ordinal, so new
 * constants go at the end. The onsets and offsets (P_ON … T_OFF) hold a sample index of the
 * average beat.
 */
public enum ECalculatedSignal implements ISignal {
    ETM_HR("HR", EUnit.BeatsPerMinute),
    ETM_RR("RR", EUnit.Second),
    P_DUR("P", EUnit.Second),
    PQ("PQ", EUnit.Second),
    QRS("QRS", EUnit.Second),
    QT("QT", EUnit.Second),
    QTC("QTc", EUnit.Second),
    QTC_FRAMINGHAM("QTc Framingham", EUnit.Second),
    QTC_FRIDERICIA("QTc Fridericia", EUnit.Second),
    QTC_HODGES("QTc Hodges", EUnit.Second),
    AXIS_P("P axis", EUnit.Degree),
    AXIS_QRS("QRS axis", EUnit.Degree),
    AXIS_T("T axis", EUnit.Degree),
    P_ON("P on", EUnit.None),
    P_OFF("P off", EUnit.None),
    QRS_ON("QRS on", EUnit.None),
    QRS_OFF("QRS off", EUnit.None),
    T_OFF("T off", EUnit.None),
    /** Atrial rate. */
    ETM_AR("AR", EUnit.BeatsPerMinute),
    /** Atrial flutter rate. */
    ETM_AFL("AFL", EUnit.BeatsPerMinute),
    SOKOLOW_LYON_IDX("Sokolow-Lyon", EUnit.Volt),
    CORNELL_VOLTAGE("Cornell voltage", EUnit.Volt),
    LEWIS_IDX("Lewis", EUnit.Volt),
    ROMHILT_SCORE("Romhilt-Estes", EUnit.None),
    /** Time since the onset of chest pain. */
    CCAA_CHESTPAIN_INTV("Chest pain interval", EUnit.Second),
    CCAA_PMI_CAB_STENTING("PMI/CABG/stenting", EUnit.None),
    CCAA_ST_SCORE("ST score", EUnit.None);

    private final String displayName;
    private final EUnit baseUnit;

    ECalculatedSignal(String displayName, EUnit baseUnit) {
        this.displayName = displayName;
        this.baseUnit = baseUnit;
    }

    @Override
    public int getId() {
        // ETM_HR is 2000, QRS 2004 and CCAA_ST_SCORE 2026. Inserting or reordering constants
        // shifts the ids that files store, and SignalFactory throws if an id collides with another
        // signal's.
        return 2000 + ordinal();
    }

    @Override
    public String getName() {
        // Files store this constant name and SignalFactory looks it up, so renaming a constant
        // makes older names unknown.
        return name();
    }

    @Override
    public EUnit getBaseUnit() {
        return baseUnit;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The label is the same for every locale.
        return displayName;
    }
}
