/*
 * Lists every kind of recording event and links a type to the one it replaced, so a filter can
 * also match events stored under the older type. The link is kept as the older constant's name and
 * is only turned into a constant when getPredecessor is called. Only one step back is stored:
 * REFERENCE leads to REFERENCE_DEPRECATED, which itself has none.
 */
package ch.schiller.ecg.data.event;

import java.util.Optional;

/**
 * The kinds of events. A type may replace an older one, its predecessor (for example REFERENCE
 * replaced REFERENCE_DEPRECATED). Old recordings still hold events of the older type, so a
 * filter for a type should also take its predecessors.
 */
public enum EEventType {
    START_RECORD,
    END_RECORD,
    START_SUBRECORD,
    END_SUBRECORD,
    MANUAL,
    SYMPTOM,
    ARRHYTHMIA,
    MANUAL_NIBP,
    DEVICE_NIBP,
    REFERENCE_DEPRECATED,
    REFERENCE("REFERENCE_DEPRECATED"),
    ABORT_CRITERIA,
    BORG,
    LACTATE,
    SMOKING,
    EXERCISE_RECORD_CONFIG,
    EXTERNAL_DEVICETYPE,
    CALIBRATION,
    SPIROMETRY_RECORD_CONFIG,
    SPIROMETRY_GUIDELINE,
    SPIROMETRY_QUALITY_GRADE,
    ADDITIONAL_PARAMETER,
    AED_MESSAGE,
    ALARM_DISABLED,
    ALARM_REJECTED,
    ANALYSIS_BUTTON,
    ANALYSIS_END,
    ANALYSIS_INTERRUPTED,
    ANALYSIS_RECOMMENDED,
    ANALYSIS_RESULT,
    ANALYSIS_START,
    APNEA,
    ASYSTOLE,
    AUDIT,
    BATTERY_LOW,
    BATTERY_TEST,
    CC,
    CHARGE,
    CHARGE_END,
    CRITICAL_ERROR,
    DEFI_ELECTRODE_CONNECTED,
    DEFI_ELECTRODE_DISCONNECTED,
    DEFI_MESSAGE,
    DEVICE_OFF,
    DEVICE_ON,
    DSP_MESSAGE,
    ECG_LEAD_SWITCH,
    ELECTRODES_FAILURE_END,
    ELECTRODES_FAILURE_START,
    END_CC,
    END_CC_FEEDBACK,
    END_CC_IMPEDANCE,
    IMPEDANCE,
    MOTION,
    OPERATING_MODE,
    PACER_OPERATION_STATE,
    RESUSCITATION_END,
    RESUSCITATION_START,
    SECURITY_DISCHARGE,
    SHOCK,
    SHOCK_CANCELED,
    SHOCK_INFO,
    START_CC,
    START_CC_FEEDBACK,
    START_CC_IMPEDANCE,
    /**
     * An enum constant's arguments cannot name a constant declared after it, such as
     * TECHNICAL_ALARM_DEPRECATED here, so the predecessor is held by name. Renaming the older
     * constant means changing this string too.
     */
    TECHNICAL_ALARM("TECHNICAL_ALARM_DEPRECATED"),
    TECHNICAL_ALARM_DEPRECATED,
    THRESHOLD_OVERFLOW,
    UNKNOWN,
    VF_VT,
    VITAL_ALARM_HIGH_TRIP_MAX,
    VITAL_ALARM_HIGH_TRIP_OFF,
    VITAL_ALARM_HIGH_TRIP_ON("VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED"),
    VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
    VITAL_ALARM_LOW_TRIP_MIN,
    VITAL_ALARM_LOW_TRIP_OFF,
    VITAL_ALARM_LOW_TRIP_ON("VITAL_ALARM_LOW_TRIP_ON_DEPRECATED"),
    VITAL_ALARM_LOW_TRIP_ON_DEPRECATED;

    /**
     * Null for a type without a predecessor; otherwise the exact constant name that is later
     * passed to valueOf.
     */
    private final String predecessor;

    EEventType() {
        this(null);
    }

    EEventType(String predecessor) {
        this.predecessor = predecessor;
    }

    /** The older type that this one replaced, if any. */
    public Optional<EEventType> getPredecessor() {
        // valueOf runs on every call and throws IllegalArgumentException if the stored name
        // matches no constant, so a wrong name fails only when the predecessor is first asked for.
        return Optional.ofNullable(predecessor).map(EEventType::valueOf);
    }
}
