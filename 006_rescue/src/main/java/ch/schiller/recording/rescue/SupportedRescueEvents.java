/*
 * Holds two constant, read-only groupings of event types: a broad SUPPORTED_EVENTS set and a
 * DEFAULT_EVENTS set whose every member also appears in SUPPORTED_EVENTS. Both are built once when
 * the class loads, from EnumSet instances wrapped in unmodifiable views. The class only serves as
 * a holder for these constants and cannot be instantiated.
 */
package ch.schiller.recording.rescue;

import ch.schiller.ecg.data.event.EEventType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Every element of DEFAULT_EVENTS is also listed in SUPPORTED_EVENTS. When adding a type to the
 * defaults, add it to SUPPORTED_EVENTS as well to keep that subset relation.
 */
public class SupportedRescueEvents {

    /**
     * EnumSet iterates in the declaration order of EEventType, not in the order written here, and
     * a type listed twice is stored once. The wrapper from Collections.unmodifiableCollection
     * throws UnsupportedOperationException on add, remove or clear, and no other reference to the
     * backing EnumSet is kept, so the contents cannot change after class loading. The wrapper does
     * not pass equals or hashCode through to the set, so compare contents with containsAll or by
     * copying into an EnumSet rather than with equals.
     */
    public static final Collection<EEventType> SUPPORTED_EVENTS =
        Collections.unmodifiableCollection(EnumSet.of(
            EEventType.ADDITIONAL_PARAMETER,
            EEventType.ALARM_REJECTED,
            EEventType.ALARM_DISABLED,
            EEventType.ANALYSIS_BUTTON,
            EEventType.ANALYSIS_RECOMMENDED,
            EEventType.ANALYSIS_RESULT,
            EEventType.ANALYSIS_START,
            EEventType.ANALYSIS_INTERRUPTED,
            EEventType.ANALYSIS_END,
            EEventType.APNEA,
            EEventType.ARRHYTHMIA,
            EEventType.ASYSTOLE,
            EEventType.AUDIT,
            EEventType.AED_MESSAGE,
            EEventType.DEFI_MESSAGE,
            EEventType.DSP_MESSAGE,
            EEventType.BATTERY_LOW,
            EEventType.BATTERY_TEST,
            EEventType.CHARGE,
            EEventType.CHARGE_END,
            EEventType.CRITICAL_ERROR,
            EEventType.DEVICE_NIBP,
            EEventType.ECG_LEAD_SWITCH,
            EEventType.ELECTRODES_FAILURE_START,
            EEventType.ELECTRODES_FAILURE_END,
            EEventType.IMPEDANCE,
            EEventType.MANUAL,
            EEventType.MANUAL_NIBP,
            EEventType.MOTION,
            EEventType.START_CC,
            EEventType.END_CC,
            EEventType.START_CC_FEEDBACK,
            EEventType.END_CC_FEEDBACK,
            EEventType.START_CC_IMPEDANCE,
            EEventType.END_CC_IMPEDANCE,
            EEventType.SECURITY_DISCHARGE,
            EEventType.SHOCK,
            EEventType.CC,
            EEventType.SHOCK_INFO,
            EEventType.DEFI_ELECTRODE_CONNECTED,
            EEventType.DEFI_ELECTRODE_DISCONNECTED,
            EEventType.SHOCK_CANCELED,
            EEventType.THRESHOLD_OVERFLOW,
            EEventType.TECHNICAL_ALARM,
            EEventType.VF_VT,
            EEventType.PACER_OPERATION_STATE,
            EEventType.OPERATING_MODE,
            EEventType.VITAL_ALARM_HIGH_TRIP_MAX,
            EEventType.VITAL_ALARM_HIGH_TRIP_OFF,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON,
            EEventType.VITAL_ALARM_LOW_TRIP_MIN,
            EEventType.VITAL_ALARM_LOW_TRIP_OFF,
            EEventType.VITAL_ALARM_LOW_TRIP_ON,
            EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
            EEventType.TECHNICAL_ALARM_DEPRECATED,
            EEventType.RESUSCITATION_START,
            EEventType.RESUSCITATION_END,
            EEventType.UNKNOWN,
            EEventType.DEVICE_ON,
            EEventType.DEVICE_OFF
            ));

    /**
     * This subset leaves out, among others, ADDITIONAL_PARAMETER, APNEA, ARRHYTHMIA, the AED, DEFI
     * and DSP message types, the CC feedback and CC impedance start/end pairs, UNKNOWN, DEVICE_ON
     * and DEVICE_OFF. It is built the same way as SUPPORTED_EVENTS, so the same iteration order,
     * read-only and equals rules apply.
     */
    public static final Collection<EEventType> DEFAULT_EVENTS =
        Collections.unmodifiableCollection(EnumSet.of(
            EEventType.ALARM_DISABLED,
            EEventType.ANALYSIS_BUTTON,
            EEventType.ANALYSIS_RECOMMENDED,
            EEventType.ANALYSIS_RESULT,
            EEventType.ANALYSIS_START,
            EEventType.ANALYSIS_INTERRUPTED,
            EEventType.ANALYSIS_END,
            EEventType.ASYSTOLE,
            EEventType.AUDIT,
            EEventType.BATTERY_LOW,
            EEventType.CHARGE,
            EEventType.CHARGE_END,
            EEventType.CRITICAL_ERROR,
            EEventType.DEVICE_NIBP,
            EEventType.ELECTRODES_FAILURE_START,
            EEventType.ELECTRODES_FAILURE_END,
            EEventType.MANUAL,
            EEventType.MANUAL_NIBP,
            EEventType.MOTION,
            EEventType.START_CC,
            EEventType.END_CC,
            EEventType.SECURITY_DISCHARGE,
            EEventType.SHOCK,
            EEventType.CC,
            EEventType.SHOCK_INFO,
            EEventType.DEFI_ELECTRODE_CONNECTED,
            EEventType.DEFI_ELECTRODE_DISCONNECTED,
            EEventType.SHOCK_CANCELED,
            EEventType.TECHNICAL_ALARM,
            EEventType.VF_VT,
            EEventType.VITAL_ALARM_HIGH_TRIP_MAX,
            EEventType.VITAL_ALARM_HIGH_TRIP_OFF,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON,
            EEventType.VITAL_ALARM_LOW_TRIP_MIN,
            EEventType.VITAL_ALARM_LOW_TRIP_OFF,
            EEventType.VITAL_ALARM_LOW_TRIP_ON,
            EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
            EEventType.TECHNICAL_ALARM_DEPRECATED,
            EEventType.RESUSCITATION_START,
            EEventType.RESUSCITATION_END
            ));

    private SupportedRescueEvents() {
        // private constructor to enforce static class
    }
}
