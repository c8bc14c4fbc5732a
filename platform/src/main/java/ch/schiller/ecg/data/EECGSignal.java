/*
 * Defines the wave signals with their label, base unit and whether they are ECG leads. Ids come
 * from the ordinal and names from the constant names.
 */
package ch.schiller.ecg.data;

import java.util.Locale;

/**
 * Wave signals: ECG leads, defibrillator channels, SA-ECG and spirometry curves. Ids are 1 + the
 * ordinal, so new constants go at the end.
 */
public enum EECGSignal implements ISignal {
    ECG_I("I", EUnit.Volt, true),
    ECG_II("II", EUnit.Volt, true),
    ECG_III("III", EUnit.Volt, true),
    ECG_aVR("aVR", EUnit.Volt, true),
    ECG_aVL("aVL", EUnit.Volt, true),
    ECG_aVF("aVF", EUnit.Volt, true),
    ECG_V1("V1", EUnit.Volt, true),
    ECG_V2("V2", EUnit.Volt, true),
    ECG_V3("V3", EUnit.Volt, true),
    ECG_V4("V4", EUnit.Volt, true),
    ECG_V5("V5", EUnit.Volt, true),
    ECG_V6("V6", EUnit.Volt, true),
    /** Inverted aVR, shown in the Cabrera order. */
    ECG_NaVR("-aVR", EUnit.Volt, true),
    /** Right precordial lead at the position of V4 mirrored to the right. */
    ECG_C4r("C4r", EUnit.Volt, true),
    /** Frank orthogonal leads. */
    ECG_X("X", EUnit.Volt, true),
    ECG_Y("Y", EUnit.Volt, true),
    ECG_Z("Z", EUnit.Volt, true),
    /** X, Y and Z derived from the standard 12 leads. */
    ECG_X_STD_ECG("X", EUnit.Volt, true),
    ECG_Y_STD_ECG("Y", EUnit.Volt, true),
    ECG_Z_STD_ECG("Z", EUnit.Volt, true),
    /** ECG through the defibrillator pads. */
    ECG_DEFI("Pads", EUnit.Volt, true),
    /** Impedance change between the defibrillator pads. */
    DEFI_DELTA_Z1("dZ", EUnit.None, false),
    SAECG_X_FILTERED("X", EUnit.Volt, false),
    SAECG_Y_FILTERED("Y", EUnit.Volt, false),
    SAECG_Z_FILTERED("Z", EUnit.Volt, false),
    /** Vector magnitude of the filtered X, Y and Z. */
    SAECG_VECTOR_FILTERED("XYZ", EUnit.Volt, false),
    SPIRO_FLOW("Flow", EUnit.LiterPerSecond, false),
    SPIRO_VOLUME("Volume", EUnit.Liter, false),
    SPIRO_FVC_FLOW("Flow", EUnit.LiterPerSecond, false),
    SPIRO_FVC_VOLUME("Volume", EUnit.Liter, false),
    SPIRO_SVC_FLOW("Flow", EUnit.LiterPerSecond, false),
    SPIRO_SVC_VOLUME("Volume", EUnit.Liter, false),
    SPIRO_MVV_FLOW("Flow", EUnit.LiterPerSecond, false),
    SPIRO_MVV_VOLUME("Volume", EUnit.Liter, false);

    private final String displayName;
    private final EUnit baseUnit;
    private final boolean lead;

    EECGSignal(String displayName, EUnit baseUnit, boolean lead) {
        this.displayName = displayName;
        this.baseUnit = baseUnit;
        this.lead = lead;
    }

    @Override
    public int getId() {
        // ECG_I is 1 and SPIRO_MVV_VOLUME is 34. SignalFactory rejects any id that another signal
        // also uses, such as ECalculatedSignal's ids from 2000 up.
        return 1 + ordinal();
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public EUnit getBaseUnit() {
        return baseUnit;
    }

    /** Lead names are the same in every language. */
    @Override
    public String getDisplayName(Locale locale) {
        return displayName;
    }

    /** True for ECG leads, which carry lead measurements. */
    public boolean isLead() {
        // ELeadMeasurement reads this flag in its constructor to decide which leads get
        // measurement signals, and ECG_DEFI counts as one.
        return lead;
    }
}
