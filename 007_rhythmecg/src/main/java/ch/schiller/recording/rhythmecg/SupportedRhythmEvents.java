/*
 * Holds two fixed, read-only collections of event types for rhythm ECG: the supported types and
 * the types selected by default. The two differ only in that DEFAULT_EVENTS leaves out UNKNOWN.
 */
package ch.schiller.recording.rhythmecg;

import ch.schiller.ecg.data.event.EEventType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Utility class collecting all event type related information.
 *
 */
public class SupportedRhythmEvents
{

    /**
     * The unmodifiable wrapper stops callers from changing the shared constant. The EnumSet
     * underneath iterates in the enum's declaration order.
     */
    public static final Collection<EEventType> SUPPORTED_EVENTS = Collections.unmodifiableCollection(
        EnumSet.of(
            EEventType.MANUAL, EEventType.VITAL_ALARM_LOW_TRIP_ON, EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON, EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
            EEventType.TECHNICAL_ALARM, EEventType.TECHNICAL_ALARM_DEPRECATED,
            EEventType.ARRHYTHMIA,
            EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP,
            EEventType.UNKNOWN));

    /**
     * RhythmEcgEventModel.initDisplayEvents uses this collection as the initial event type
     * selection.
     */
    public static final Collection<EEventType> DEFAULT_EVENTS = Collections.unmodifiableCollection(
        EnumSet.of(
            EEventType.MANUAL, EEventType.VITAL_ALARM_LOW_TRIP_ON, EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
            EEventType.VITAL_ALARM_HIGH_TRIP_ON, EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
            EEventType.TECHNICAL_ALARM, EEventType.TECHNICAL_ALARM_DEPRECATED,
            EEventType.ARRHYTHMIA,
            EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP));

    /**
     * The constructor is private because only the static constants are meant to be used.
     */
    private SupportedRhythmEvents()
    {
    }
}
