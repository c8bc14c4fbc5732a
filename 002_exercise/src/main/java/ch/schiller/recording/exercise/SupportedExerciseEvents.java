/*
 * Holds two fixed sets of exercise event types as static constants; the class cannot be
 * instantiated.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.event.EEventType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Static helper class encapsulating the supported and the default exercise event types.
 */
public class SupportedExerciseEvents
{
    /**
     * EnumSet iterates in enum declaration order, and the unmodifiable wrapper makes add or remove
     * calls throw UnsupportedOperationException.
     */
    public static final Collection<EEventType> SUPPORTED_EVENTS = Collections.unmodifiableCollection( EnumSet.of( EEventType.MANUAL,
                    EEventType.VITAL_ALARM_LOW_TRIP_ON, EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
                    EEventType.VITAL_ALARM_HIGH_TRIP_ON, EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
                    EEventType.TECHNICAL_ALARM, EEventType.TECHNICAL_ALARM_DEPRECATED,
                    EEventType.ARRHYTHMIA, EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP,
                    EEventType.SYMPTOM, EEventType.BORG, EEventType.REFERENCE, EEventType.REFERENCE_DEPRECATED,
                    EEventType.LACTATE, EEventType.START_SUBRECORD, EEventType.UNKNOWN ) );

    /**
     * Equals SUPPORTED_EVENTS without START_SUBRECORD and UNKNOWN, so every default type is also a
     * supported type; a change to one list needs checking against the other.
     */
    public static final Collection<EEventType> DEFAULT_EVENTS = Collections.unmodifiableCollection( EnumSet.of( EEventType.MANUAL,
                   EEventType.VITAL_ALARM_LOW_TRIP_ON, EEventType.VITAL_ALARM_LOW_TRIP_ON_DEPRECATED,
                   EEventType.VITAL_ALARM_HIGH_TRIP_ON, EEventType.VITAL_ALARM_HIGH_TRIP_ON_DEPRECATED,
                   EEventType.TECHNICAL_ALARM, EEventType.TECHNICAL_ALARM_DEPRECATED,
                   EEventType.ARRHYTHMIA, EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP,
                   EEventType.SYMPTOM, EEventType.BORG, EEventType.REFERENCE, EEventType.REFERENCE_DEPRECATED,
                   EEventType.LACTATE ) );

    private SupportedExerciseEvents()
    {
        // hide default constructor
    }
}
