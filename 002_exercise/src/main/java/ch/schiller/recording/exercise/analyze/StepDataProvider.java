/*
 * Turns a step map (steps keyed by their start time in milliseconds, in ascending order) and an
 * event list into display values for exercise step charts. A step is addressed by its index, its
 * position in the key set, and that same index picks the step's START_SUBRECORD event, so both
 * must list the steps in the same order. A step lasts from its own key to the next key, or to
 * ExerciseDataProvider.getEndTime for the last step, and the event-based getters (NIBP, Borg,
 * symptom, lactate) filter events against that window. Measurement values are scaled through their
 * factor to a target resolution and rounded, and a missing value gives null or "--".
 */
package ch.schiller.recording.exercise.analyze;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.event.BorgEvent;
import ch.schiller.ecg.pdms.model.event.ESymptomType;
import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.SymptomEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.recording.exercise.ExerciseDataProvider;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Delivers data from stepMap to the charts in convenient Strings
 */
public class StepDataProvider {
    public final static DateTimeFormatter MINUTE_FORMATTER = DateTimeFormatter.ofPattern("mm:ss");
    public final static DateTimeFormatter HOUR_FORMATTER = DateTimeFormatter.ofPattern("h:mm:ss");
    /**
     * Background tints returned by getStepColor; the first one covers all three preparation
     * postures (standing, sitting, supine).
     */
    public final static Color PREPARING_STEP_COLOR = new Color(250, 229, 229);
    public final static Color WARMUP_STEP_COLOR = new Color(229, 238, 255);
    public final static Color LOAD_STEP_COLOR = new Color(247, 241, 224);
    public final static Color RECOVERY_STEP_COLOR = new Color(230, 245, 230);

    /**
     * Leads that getSTMin and getSTMax consider; a measurement counts only when its signal group
     * is one of these nine leads.
     */
    private static final Set<ISignal> ST_MAX_LEADS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(EECGSignal.ECG_I,
                    EECGSignal.ECG_II,
                    EECGSignal.ECG_III,
                    EECGSignal.ECG_aVF,
                    EECGSignal.ECG_V2,
                    EECGSignal.ECG_V3,
                    EECGSignal.ECG_V4,
                    EECGSignal.ECG_V5,
                    EECGSignal.ECG_V6)));

    /**
     * Locale passed to I18N and EnumTranslator for every translated label this class produces.
     */
    private final Locale locale;


    /**
     * Uses the JVM default locale as it is when the instance is built, so later changes to the
     * default do not affect it.
     */
    public StepDataProvider(){
        this(Locale.getDefault());
    }

    public StepDataProvider(Locale locale){
        this.locale = locale;
    }


    /**
     * convertStepIndexToTimeKey throws ArrayIndexOutOfBoundsException for an index outside the
     * map. The null checks therefore only cover a step whose value, or whose measurement map, is
     * null. In those cases the shared empty set is returned, so callers can call get() on the
     * result without checking.
     */
    @Nonnull
    public IImmutableMeasurementSet getStepMeasurements(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        int timeKey = this.convertStepIndexToTimeKey(stepMap, stepIndex);
        if (stepMap.get(timeKey) == null) {
            return MeasurementUtils.EMPTY_SET;
        }
        IImmutableMeasurementSet measurements = stepMap.get(timeKey).getMeasurementMap();
        return measurements != null ? measurements : MeasurementUtils.EMPTY_SET;
    }

    /**
     * Unlike getStepMeasurements, this returns null instead of an empty object when the step entry
     * is null.
     */
    public IImmutableSampleList2D getStepAverages(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        int timeKey = convertStepIndexToTimeKey(stepMap, stepIndex);
        if (stepMap.get(timeKey) == null) {
            return null;
        }
        return stepMap.get(timeKey).getAverageSampleList();
    }


    /**
     * The index selects the matching START_SUBRECORD event, so the event list needs one such event
     * per step, in step order. The cast assumes that every START_SUBRECORD event is a
     * StartExerciseSubrecordEvent.
     */
    public EExerciseStepType getStepType(@Nonnull IEventList eventList, int stepIndex) {
        List<Event> startSubRecordingEvents = eventList.getEvents(EEventType.START_SUBRECORD);
        if (stepIndex >= startSubRecordingEvents.size()) {
            throw new IllegalArgumentException("The exercise file must contain a start subrecord for step " + stepIndex);
        }
        StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent) startSubRecordingEvents.get(stepIndex);
        if (event == null) {
            throw new IllegalArgumentException("The exercise file must contain a start subrecord for step " + stepIndex);
        }
        return event.getStepType();
    }

    /**
     * Formats the step length from getDuration with the shared exercise time formatter.
     */
    public String getDurationString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        return ExerciseDataProvider.formatExerciseTime(getDuration(stepMap, stepIndex, eventList));
    }

    /**
     * The last step runs until the recording end time, and any other step runs until the next key.
     * Example: with keys 0, 180000 and 360000, step 1 gives 360000 - 180000 = 180000 ms, which is
     * three minutes.
     */
    public Duration getDuration(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        if (stepIndex == stepMap.size() - 1) {
            return Duration.ofMillis((long) ExerciseDataProvider.getEndTime(eventList) - getKey(stepMap, stepIndex));
        } else {
            return Duration.ofMillis((long) getKey(stepMap, stepIndex + 1) - getKey(stepMap, stepIndex));
        }
    }

    /**
     * The end time is absolute from recording start, not relative to the step start, and is shown
     * with a leading "+".
     */
    public String getStepEndTimeAsString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        return "+" + ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(getStepEndTime(stepMap, stepIndex, eventList)));
    }

    /**
     * Copies the key set into an array on every call and indexes it, so rowIndex must lie in [0,
     * size). It gives the same key as convertStepIndexToTimeKey but fails with the array's own
     * exception.
     */
    public int getKey(SortedMap<Integer, ExerciseStep> stepMap, int rowIndex) {
        return (int) stepMap.keySet().toArray()[rowIndex];
    }

    /**
     * Converts a step index (position in the step map key set) to the time key of that step
     */
    public int convertStepIndexToTimeKey(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        // Walks the keys in ascending order because the map is sorted, so the n-th key visited
        // belongs to step n.
        int idx = 0;
        for (int time : stepMap.keySet()) {
            if (idx == stepIndex) {
                return time;
            }
            ++idx;
        }
        throw new ArrayIndexOutOfBoundsException("The stepIndex is not in range of the stepMaps keyset size");
    }

    /**
     * Converts a time key of the step map to its step index (position in the step map key set)
     */
    public int convertTimeKeyToStepIndex(SortedMap<Integer, ExerciseStep> stepMap, int timeKey) {
        // Inverse of convertStepIndexToTimeKey. The key must exist exactly; a time that falls
        // inside a step but is not its start key throws.
        int idx = 0;
        for (int time : stepMap.keySet()) {
            if (time == timeKey) {
                return idx;
            }
            ++idx;
        }
        throw new ArrayIndexOutOfBoundsException("The timeKey is not contained in the stepMap");
    }

    /**
     * Returns the index of the last step whose start key is at or before the given time. Example:
     * with keys 0, 60000 and 120000, time 90000 stops at 120000 with foundTime 60000, which gives
     * index 1. Times before the first key fall back to step 0. An empty map also returns 0 even
     * though no step exists.
     */
    public int findStepIndexForTime(SortedMap<Integer, ExerciseStep> stepMap, int timeInMs) {
        if (stepMap.isEmpty()) {
            return 0;
        }
        int foundTime = stepMap.firstKey();
        for (int time : stepMap.keySet()) {
            if (time > timeInMs) {
                break;
            }
            foundTime = time;
        }
        return convertTimeKeyToStepIndex(stepMap, foundTime);
    }

    /**
     * A null step type throws NullPointerException from the enum switch. Any type not listed here
     * gets white.
     */
    public Color getStepColor(EExerciseStepType stepType) {
        switch (stepType) {
            case Standing:
            case Sitting:
            case Supine:
                return StepDataProvider.PREPARING_STEP_COLOR;
            case WarmUp:
                return StepDataProvider.WARMUP_STEP_COLOR;
            case Work:
                return StepDataProvider.LOAD_STEP_COLOR;
            case Recover:
                return StepDataProvider.RECOVERY_STEP_COLOR;
            default:
                return Color.WHITE;
        }
    }

    /**
     * The J-point choice selects which amplitude signal belongs to the given lead. The stored
     * value is rescaled to HUNDRED_MICRO resolution and rounded half-up to one decimal. The method
     * returns null when an argument is missing, the J-point is invalid, the lead has no amplitude
     * signal, or the step holds no value for it.
     */
    public String getAmplitude(EJPoint jPointValue, ISignal signal, IMeasurementSet stepMeasurements) {
        if (signal == null || stepMeasurements == null || jPointValue == null || jPointValue == EJPoint.InvalidJPoint || !jPointValue.getAmplitudeMeasurement().containsSignalForLead(signal)) {
            return null;
        }

        ISignal amplitudeSignal = jPointValue.getAmplitudeMeasurement().getSignalForLead(signal);
        Measurement amplitude = stepMeasurements.get(amplitudeSignal);
        if (amplitude == null) {
            return null;
        }

        BigDecimal factor = amplitude.getFactor().convertToResolution(EResolution.HUNDRED_MICRO, new BigDecimal(amplitude.getValue()));
        return factor.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Looks up the J-point's slope signal for the lead and rescales it to MILLI resolution with
     * one decimal, rounded half-up. The early-exit checks are the same as in getAmplitude.
     */
    public String getSlope(EJPoint jPointValue, ISignal signal, IMeasurementSet stepMeasurements) {
        if (signal == null || stepMeasurements == null || jPointValue == null || jPointValue == EJPoint.InvalidJPoint || !jPointValue.getAmplitudeMeasurement().containsSignalForLead(signal)) {
            return null;
        }

        ISignal slopeSignal = jPointValue.getSlopeMeasurement().getSignalForLead(signal);
        Measurement slope = stepMeasurements.get(slopeSignal);
        if (slope == null) {
            return null;
        }

        BigDecimal factor = slope.getFactor().convertToResolution(EResolution.MILLI, new BigDecimal(slope.getValue()));
        return factor.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Returns the unrounded value at NONE resolution, or null if the step has no bike speed.
     */
    public Double getBikeSpeed(IImmutableMeasurementSet measurements) {
        Measurement speedMeasurement = measurements.get(ENumericSignal.ERGO_BIKESPEED);
        if (speedMeasurement == null) {
            return null;
        }
        return speedMeasurement.getFactor().convertToResolution(EResolution.NONE, speedMeasurement.getValue());
    }


    /**
     * The speed at NONE resolution is taken as km/h and converted only when another unit is asked
     * for. Either way it is rounded half-up to one decimal. The result is "--" when the
     * measurement or the unit is missing.
     */
    public String getTreadmillSpeed(IImmutableMeasurementSet stepMeasurements, ESpeed speedUnit) {
        Measurement speedMeasurement = stepMeasurements.get(ENumericSignal.ERGO_SPEED);
        String speedValue = "--";
        if (speedMeasurement != null && speedUnit != null) {
            BigDecimal speedInKmph = speedMeasurement.getFactor().convertToResolution(EResolution.NONE, new BigDecimal(speedMeasurement.getValue()));
            if (speedUnit != ESpeed.kmh) {
                speedValue = ESpeed.kmh.convertToSpeedUnit(speedUnit, speedInKmph).setScale(1, RoundingMode.HALF_UP).toPlainString();
            } else {
                speedValue = speedInKmph.setScale(1, RoundingMode.HALF_UP).toPlainString();
            }
        }
        return speedValue;
    }


    /**
     * Elevation is rescaled to NONE resolution and rounded half-up to one decimal, with no unit
     * conversion; "--" when absent.
     */
    public String getTreadmillElevation(IImmutableMeasurementSet stepMeasurements) {
        Measurement elevationMeasurement = stepMeasurements.get(ENumericSignal.ERGO_ELEVATION);
        String elevationValue = "--";
        if (elevationMeasurement != null) {
            BigDecimal factor = elevationMeasurement.getFactor().convertToResolution(EResolution.NONE, new BigDecimal(elevationMeasurement.getValue()));
            elevationValue = factor.setScale(1, RoundingMode.HALF_UP).toPlainString();
        }
        return elevationValue;
    }


    public String getHeartRateAsString(IImmutableMeasurementSet stepMeasurements) {
        Integer hr = getHeartRate(stepMeasurements);
        if (hr == null) {
            return "--";
        }
        return String.valueOf(hr);
    }

    /**
     * Math.round rounds to the nearest integer with halves going up, so 72.5 becomes 73.
     */
    public Integer getHeartRate(IImmutableMeasurementSet stepMeasurements) {
        Measurement hr = stepMeasurements.get(ENumericSignal.HR);
        if (hr == null) {
            return null;
        }
        return (int) Math.round(hr.getFactor().convertToResolution(EResolution.NONE, hr.getValue()));
    }

    /**
     * The step window runs from this step's key to the next key, or to the recording end time for
     * the last step. The list supplies the latest event of the type relative to the window end.
     * That event is dropped if it lies before the step start, so an event from an earlier step is
     * never reported for this one.
     */
    public Event getLatestStepEvent(IEventList eventList, EEventType eventType, SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        if (eventList == null) {
            return null;
        }

        int stepStartTime = convertStepIndexToTimeKey(stepMap, stepIndex);
        int stepEndTime = stepIndex == stepMap.size() - 1 ? ExerciseDataProvider.getEndTime(eventList) : convertStepIndexToTimeKey(stepMap, stepIndex + 1);

        Event event = eventList.getPreviousEvent(eventType, stepEndTime);
        if (event == null || event.getTimestamp() < stepStartTime) {
            return null;
        }

        return event;
    }


    /**
     * Positions are counted over all START_SUBRECORD events, so they match step indices in the
     * step map.
     */
    public List<Integer> getWarmupStepIndices(IEventList eventList) {
        List<Integer> indices = new ArrayList<>();
        List<Event> startSubRecordingEvents = eventList.getEvents(EEventType.START_SUBRECORD);
        int stepIndex = 0;
        for (Event currentEvent : startSubRecordingEvents) {
            StartExerciseSubrecordEvent startSubRecordingEvent = (StartExerciseSubrecordEvent) currentEvent;
            if (startSubRecordingEvent.getStepType() == EExerciseStepType.WarmUp) {
                indices.add(stepIndex);
            }
            stepIndex++;
        }
        return indices;
    }


    /**
     * Collects the indices of preparation steps, which are any of the supine, sitting or standing
     * postures.
     */
    public List<Integer> getPrePhaseStepIndices(IEventList eventList) {
        List<Integer> indices = new ArrayList<>();
        List<Event> startSubRecordingEvents = eventList.getEvents(EEventType.START_SUBRECORD);
        int stepIndex = 0;
        for (Event currentEvent : startSubRecordingEvents) {
            StartExerciseSubrecordEvent startSubRecordingEvent = (StartExerciseSubrecordEvent) currentEvent;
            if (EnumSet.of(EExerciseStepType.Supine, EExerciseStepType.Sitting, EExerciseStepType.Standing).contains(startSubRecordingEvent.getStepType())) {
                indices.add(stepIndex);
            }
            stepIndex++;
        }
        return indices;
    }


    public List<Integer> getWorkStepIndices(IEventList eventList) {
        List<Integer> workStepIndices = new ArrayList<>();

        List<Event> startSubRecordingEvents = eventList.getEvents(EEventType.START_SUBRECORD);
        int stepIndex = 0;
        for (Event currentEvent : startSubRecordingEvents) {
            StartExerciseSubrecordEvent startSubRecordingEvent = (StartExerciseSubrecordEvent) currentEvent;
            // Compares step types by their id rather than by enum identity.
            if (startSubRecordingEvent.getStepType().getId() == EExerciseStepType.Work.getId()) {
                workStepIndices.add(stepIndex);
            }
            stepIndex++;
        }
        return workStepIndices;
    }

    /**
     * Covers one continuous window from the start of the first work step to the end of the last
     * work step, inclusive at both ends. Any step between them, work or not, is therefore
     * included, and so is an NIBP event stamped exactly at the following step's start. The early
     * break assumes the events come back in ascending timestamp order. The cast assumes that
     * manual and device NIBP events are all NIBPEvent.
     */
    public List<NIBPEvent> getNIBPEventsFromWorkStages(SortedMap<Integer, ExerciseStep> stepMap, IEventList eventList) {
        List<NIBPEvent> nibpEventList = new ArrayList<>();

        List<Integer> workStepIndices = getWorkStepIndices(eventList);
        if (workStepIndices.isEmpty()) {
            return nibpEventList;
        }
        int workStartTimeMs = convertStepIndexToTimeKey(stepMap, workStepIndices.get(0));
        int lastWorkStepIndex = workStepIndices.get(workStepIndices.size() - 1);
        int workEndTimeMs = lastWorkStepIndex == stepMap.size() - 1 ?
                ExerciseDataProvider.getEndTime(eventList) :
                convertStepIndexToTimeKey(stepMap, lastWorkStepIndex + 1);

        List<Event> allNibpEvents = eventList.getEvents(EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP);
        for (Event currentEvent : allNibpEvents) {
            if (currentEvent.getTimestamp() > workEndTimeMs) {
                break;
            }
            if (currentEvent.getTimestamp() >= workStartTimeMs) {
                nibpEventList.add((NIBPEvent) currentEvent);
            }
        }
        return nibpEventList;
    }


    /**
     * When both a manual and a device reading fall in the step, the later one wins. On equal
     * timestamps the device reading is returned, because the comparison is strict.
     */
    public NIBPEvent getLatestNIBPEvent(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        NIBPEvent manualNibp = (NIBPEvent) getLatestStepEvent(eventList, EEventType.MANUAL_NIBP, stepMap, stepIndex);
        NIBPEvent deviceNibp = (NIBPEvent) getLatestStepEvent(eventList, EEventType.DEVICE_NIBP, stepMap, stepIndex);

        if (manualNibp != null && deviceNibp != null) {
            return manualNibp.getTimestamp() > deviceNibp.getTimestamp() ? manualNibp : deviceNibp;
        }
        if (manualNibp != null) {
            return manualNibp;
        } else if (deviceNibp != null) {
            return deviceNibp;
        }
        return null;
    }

    /**
     * Uses the half-open window [step start, step end), so an event at the next step's start
     * belongs to the next step. When several events of the requested symptom type match, the one
     * that comes last in list order sets the intensity. The result is "--" when none match or the
     * event list is null.
     */
    public String getSymptom(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList, ESymptomType symptomType) {
        if (eventList == null) {
            return "--";
        }
        int stepStartTime = convertStepIndexToTimeKey(stepMap, stepIndex);
        int stepEndTime = stepIndex == stepMap.size() - 1 ? ExerciseDataProvider.getEndTime(eventList) : convertStepIndexToTimeKey(stepMap, stepIndex + 1);
        List<Event> symptomEvents = eventList.getEvents(EEventType.SYMPTOM);
        String symptom = "--";
        for (Event event : symptomEvents) {
            if (event.getTimestamp() >= stepStartTime && event.getTimestamp() < stepEndTime) {
                if (((SymptomEvent) event).getSymptomType() == symptomType) {
                    symptom = String.valueOf(((SymptomEvent) event).getLevelOfIntensity());
                }
            }

        }
        return symptom;
    }

    /**
     * Takes the latest Borg event inside the step window through getLatestStepEvent; null when
     * there is none.
     */
    public Integer getBorg(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        BorgEvent lastBorgEvent = (BorgEvent) getLatestStepEvent(eventList, EEventType.BORG, stepMap, stepIndex);
        if (lastBorgEvent == null) {
            return null;
        }
        return (int) lastBorgEvent.getBorgLevel();
    }

    public String getBorgAsString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        Integer borg = getBorg(stepMap, stepIndex, eventList);
        if (borg == null) {
            return "--";
        }
        return String.valueOf(borg);
    }


    /**
     * The lactate value is rounded half-up to one decimal; "--" when the step has no usable
     * reading.
     */
    public String getLactateAsString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        BigDecimal lactateValue = getLactate(stepMap, stepIndex, eventList);
        if (lactateValue == null) {
            return "--";
        }
        return lactateValue.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The event list must not be null here. The window is half-open, and readings whose raw
     * measurement is -1 are skipped. The list is reversed so that its first element is the last
     * matching event in list order, and that event's converted measurement is returned.
     */
    public BigDecimal getLactate(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        int stepStartTime = convertStepIndexToTimeKey(stepMap, stepIndex);
        int stepEndTime = getStepEndTime(stepMap, stepIndex, eventList);
        List<Event> lactateEventsOfStep = eventList.getEvents(EEventType.LACTATE).stream()
                .filter(event -> event.getTimestamp() >= stepStartTime && event.getTimestamp() < stepEndTime)
                .filter(event -> ((LactateEvent) event).getLactateMeasurement() != -1)
                .collect(Collectors.toList());

        Collections.reverse(lactateEventsOfStep);
        if (lactateEventsOfStep.isEmpty()) {
            return null;
        }
        return ((LactateEvent) lactateEventsOfStep.get(0)).getConvertedLactateMeasurement();
    }


    /**
     * Rounds the VES count at NONE resolution to the nearest integer, or returns null when absent.
     */
    public Integer getVESCount(IImmutableMeasurementSet stepMeasurements) {
        Measurement ves = stepMeasurements.get(ENumericSignal.EXER_VES_COUNT);
        if (ves == null) {
            return null;
        }
        return (int) Math.round(ves.getFactor().convertToResolution(EResolution.NONE, ves.getValue()));
    }

    public String getVESCountAsString(IImmutableMeasurementSet stepMeasurements) {
        Integer ves = getVESCount(stepMeasurements);
        if (ves == null) {
            return "--";
        }
        return String.valueOf(ves);
    }

    /**
     * Reads only the first SpO2 channel (SPO2_1) and rounds it to the nearest integer.
     */
    public Integer getSPO2(IMeasurementSet stepMeasurements) {
        Measurement measurementSPO2 = stepMeasurements.get(ENumericSignal.SPO2_1);
        if (measurementSPO2 == null) {
            return null;
        }
        return (int) Math.round(measurementSPO2.getFactor().convertToResolution(EResolution.NONE, measurementSPO2.getValue()));
    }

    public String getSPO2asString(IMeasurementSet stepMeasurements) {
        Integer spo2 = getSPO2(stepMeasurements);
        if (spo2 == null) {
            return "--";
        }
        return String.valueOf(spo2);
    }

    public String getStepLoadMetsAsString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        return getStepLoadMetsAsString(getStepMeasurements(stepMap, stepIndex));
    }

    /**
     * The interpolated METS value is preferred whenever the step has one; otherwise the plain
     * ERGO_METS value is used. The value is rounded half-up to one decimal.
     */
    public String getStepLoadMetsAsString(IImmutableMeasurementSet stepMeasurements) {
        ENumericSignal metsSignal;
        if (stepMeasurements.containsMeasurementFor(ENumericSignal.ERGO_METS_INT)) {
            metsSignal = ENumericSignal.ERGO_METS_INT;
        } else {
            metsSignal = ENumericSignal.ERGO_METS;
        }

        Measurement mets = stepMeasurements.get(metsSignal);
        if (mets == null) {
            return "--";
        }

        BigDecimal metsValue = mets.getFactor().convertToResolution(EResolution.NONE, new BigDecimal(mets.getValue()));
        return metsValue.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Returns true as soon as any step carries an interpolated METS value. Steps whose measurement
     * map is null are skipped.
     */
    public boolean containsInterpolatedMets(SortedMap<Integer, ExerciseStep> stepMap) {
        for (ExerciseStep stepData : stepMap.values()) {
            if (stepData.getMeasurementMap() != null && stepData.getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_METS_INT)) {
                return true;
            }
        }
        return false;
    }

    public String getStepLoadWattAsString(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex) {
        return getLoadWattAsString(getStepMeasurements(stepMap, stepIndex));
    }

    /**
     * The load is rounded to whole watts; "--" when the step has no ERGO_LOAD value.
     */
    public String getLoadWattAsString(IImmutableMeasurementSet stepMeasurements) {
        Measurement watts = stepMeasurements.get(ENumericSignal.ERGO_LOAD);
        if (watts == null) {
            return "--";
        }
        return String.valueOf((int) Math.round(watts.getFactor().convertToResolution(EResolution.NONE, watts.getValue())));
    }

    /**
     * Only the interpolated maximum METS signal is read. The result is null when the set is null
     * or lacks it; otherwise the value is rounded half-up to one decimal.
     */
    public String getMaxMets(IMeasurementSet stepMeasurements) {
        if (stepMeasurements == null || !stepMeasurements.containsMeasurementFor(ENumericSignal.ERGO_METS_MAX_INT)) {
            return null;
        }

        Measurement measurement = stepMeasurements.get(ENumericSignal.ERGO_METS_MAX_INT);
        BigDecimal factor = measurement.getFactor().convertToResolution(EResolution.NONE, new BigDecimal(measurement.getValue()));
        return factor.setScale(1, RoundingMode.HALF_UP).toPlainString();
    }


    /**
     * The number and the type are looked up before the end-of-test check, so an index without a
     * START_SUBRECORD event throws even for the last step. The last step is labelled with the
     * translated end-of-test text when useEndOfTest is set. Any other step gets its translated
     * type, followed by its number when the number is positive.
     */
    public String getStepName(IEventList eventList, SortedMap<Integer, ExerciseStep> stepMap, int stepIdx, boolean useEndOfTest) {
        Integer stepNr = getStepNumber(eventList, stepIdx);
        EExerciseStepType stepType = getStepType(eventList, stepIdx);

        if (stepIdx == stepMap.size() - 1 && useEndOfTest) {
            return I18N.translate(StepDataProvider.class, "StepDataProvider.EndOfTest", locale);
        }

        if (stepNr == null) {
            return EnumTranslator.translate(stepType, locale);
        }

        return String.format("%s %s", EnumTranslator.translate(stepType, locale), stepNr);
    }

    /**
     * The list lookup throws for an index beyond the START_SUBRECORD events. A step type index of
     * zero or less is reported as null, meaning the step has no number.
     */
    public Integer getStepNumber(@Nonnull IEventList eventList, int stepIndex) {
        StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent)
                eventList.getEvents(EEventType.START_SUBRECORD).get(stepIndex);
        if (event.getStepTypeIndex() > 0) {
            return event.getStepTypeIndex();
        }
        return null;
    }

    /**
     * The last step ends at the recording end time; any other step ends where the next one starts.
     */
    public int getStepEndTime(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {
        if (stepIndex + 1 == stepMap.size()) {
            return ExerciseDataProvider.getEndTime(eventList);
        }
        return getKey(stepMap, stepIndex + 1);

    }

    /**
     * Returns the total time spent in the step's phase, from the first step of that phase up to
     * the end of this step. Preparation postures count as one phase. Example: Sitting 0–60000,
     * then Work 60000–240000, then Work 240000–420000; for step 2 the sum is 180000 + 180000 =
     * 360000 ms, which is six minutes. An index that the loop never reaches gives zero.
     */
    public String getPhaseTime(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList) {

        EnumSet<EExerciseStepType> stepTypes;
        switch (getStepType(eventList, stepIndex)) {
            case Supine:
            case Sitting:
            case Standing:
                stepTypes = EnumSet.of(EExerciseStepType.Supine, EExerciseStepType.Sitting, EExerciseStepType.Standing);
                break;
            case WarmUp:
                stepTypes = EnumSet.of(EExerciseStepType.WarmUp);
                break;
            case Work:
                stepTypes = EnumSet.of(EExerciseStepType.Work);
                break;
            case Recover:
                stepTypes = EnumSet.of(EExerciseStepType.Recover);
                break;
            default:
                throw new IllegalStateException("Unknown steptype");
        }

        int relativeEndTime = 0;
        for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {
            if (stepTypes.contains(getStepType(eventList, stepIdx))) {
                relativeEndTime += getStepEndTime(stepMap, stepIdx, eventList) - convertStepIndexToTimeKey(stepMap, stepIdx);
            }
            if (stepIndex == stepIdx) {
                return ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(relativeEndTime));
            }
        }

        return ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(0L));
    }

    /**
     * Builds the same label as getStepName, without the end-of-test case: the translated type plus
     * the number when there is one.
     */
    public String getTranslatedStepName(IEventList eventList, int rowIndex) {
        StringBuilder b = new StringBuilder();
        b.append(EnumTranslator.translate(getStepType(eventList, rowIndex), locale));

        Integer stepNr = getStepNumber(eventList, rowIndex);
        if (stepNr != null) {
            b.append(' ');
            b.append(stepNr);
        }
        return b.toString();
    }

    /**
     * Returns the timestamp of the first REFERENCE event, in list order, that is an
     * ExerciseReferenceEvent of the requested type, or null when none matches.
     */
    public Integer getReferenceTime(IEventList eventList, EExerciseReferenceType referenceType) {
        for (Event event : eventList.getEvents(EEventType.REFERENCE)) {
            if (event instanceof ExerciseReferenceEvent) {
                ExerciseReferenceEvent referenceEvent = (ExerciseReferenceEvent) event;
                if (referenceEvent.getReferenceType() == referenceType) {
                    return event.getTimestamp();
                }
            }
        }
        return null;
    }


    /**
     * The start time is the key at stepIndex in a freshly sorted copy of the keys. The range check
     * includes both ends, so a reference stamped exactly on a step boundary counts for both
     * neighbouring steps.
     */
    public boolean stepContainsSTMax(SortedMap<Integer, ExerciseStep> stepMap, int stepIndex, IEventList eventList, @Nullable Pair<Integer, ExerciseReference> stMaxReference) {
        if (stMaxReference == null || eventList.getAllEvents().size() < stepIndex) {
            return false;
        }

        int startTimeInMs = stepMap.keySet().stream().sorted(Integer::compare).collect(Collectors.toList()).get(stepIndex);
        int endTimeInMs = getStepEndTime(stepMap, stepIndex, eventList);
        return stMaxReference.getKey() >= startTimeInMs && stMaxReference.getKey() <= endTimeInMs;
    }


    /**
     * Reports the lowest ST amplitude among the listed leads only when it is negative, that is an
     * ST depression. Example: V5 at -0.12 and II at 0.05 yields the V5 measurement. If every value
     * is zero or above, the result is null.
     */
    public Measurement getSTMax(IImmutableMeasurementSet stepMeasurements, EJPoint jPoint) {
        Measurement meas = getSTMin(stepMeasurements, jPoint);
        if (meas == null) {
            return null;
        }
        return meas.getFactor().convertToResolution(EResolution.NONE, meas.getValue()) < 0 ? meas : null;
    }


    /**
     * For the J-point's amplitude measurement, each lead-specific signal is looked up in the step.
     * Missing values and leads outside ST_MAX_LEADS are dropped. The remaining value that is
     * smallest at NONE resolution is returned, or null when none remain.
     */
    public Measurement getSTMin(IImmutableMeasurementSet stepMeasurements, EJPoint jPoint) {
        if (stepMeasurements == null || jPoint == null || jPoint == EJPoint.InvalidJPoint) {
            return null;
        }
        ELeadMeasurement measurement = jPoint.getAmplitudeMeasurement();
        Comparator<Measurement> comparator = (meas1, meas2) -> Double.compare(
                meas1.getFactor().convertToResolution(EResolution.NONE, meas1.getValue()),
                meas2.getFactor().convertToResolution(EResolution.NONE, meas2.getValue()));

        return measurement.getAllLeadSpecificSignals().stream()
                .map(stepMeasurements::get)
                .filter(Objects::nonNull)
                .filter(meas -> ST_MAX_LEADS.contains(meas.getSignalGroup()))
                .min(comparator)
                .orElse(null);
    }

    /**
     * The value is rescaled to HUNDRED_MICRO resolution and rounded half-up to one decimal. It is
     * then inserted with the lead's display name into the translated text.
     */
    public String getSTMaxAsString(IImmutableMeasurementSet stepMeasurements, EJPoint jPoint) {
        Measurement measurement = getSTMax(stepMeasurements, jPoint);
        if (measurement == null) {
            return "--";
        }

        BigDecimal bd = measurement.getFactor().convertToResolution(EResolution.HUNDRED_MICRO, BigDecimal.valueOf(measurement.getValue()));
        String value = bd.setScale(1, RoundingMode.HALF_UP).toPlainString();
        String signal = measurement.getSignalGroup().getDisplayName();
        return I18N.translate(StepDataProvider.class, "StepDataProvider.STMax.text", locale, value, signal);
    }


    /**
     * Returns the start time of the last sitting, standing or warm-up step, in event order. Supine
     * steps are not counted. The result is null when the list is null, empty, or has no such step.
     */
    public Integer getLastPreTestTime(IEventList eventList) {
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }

        Event preTestEvent = null;
        for (Event event : eventList.getEvents(EEventType.START_SUBRECORD)) {
            StartExerciseSubrecordEvent stepEvent = (StartExerciseSubrecordEvent) event;
            if (EnumSet.of(EExerciseStepType.Sitting, EExerciseStepType.Standing, EExerciseStepType.WarmUp).contains(stepEvent.getStepType())) {
                preTestEvent = event;
            }
        }

        if (preTestEvent == null) {
            return null;
        }

        return preTestEvent.getTimestamp();
    }


    /**
     * Among work steps that carry an ERGO_LOAD value, returns the start key of the step with the
     * highest rounded load. Because the comparison is >=, a tie goes to the later step. Example:
     * loads 100, 150 and 150 give the third step's key. The result is null when no work step has a
     * load.
     */
    public Integer getMaxLoadTime(final SortedMap<Integer, ExerciseStep> stepMap, final IEventList eventList) {

        if (stepMap == null || stepMap.isEmpty()) {
            return null;
        }

        Integer maxLoadTime = Integer.MIN_VALUE;
        Integer maxLoad = Integer.MIN_VALUE;
        for (Map.Entry<Integer, ExerciseStep> step : stepMap.entrySet()) {
            EExerciseStepType currentStepType = this.getStepType(eventList, convertTimeKeyToStepIndex(stepMap, step.getKey()));

            if (currentStepType != EExerciseStepType.Work) {
                continue;
            }

            if (step.getValue().getMeasurementMap() == null ||
                    !step.getValue().getMeasurementMap().containsMeasurementFor(ENumericSignal.ERGO_LOAD)) {
                continue;
            }


            final Measurement loadMeas = step.getValue().getMeasurementMap().get(ENumericSignal.ERGO_LOAD);
            int load = (int) Math.round(loadMeas.getFactor().convertToResolution(EResolution.NONE, loadMeas.getValue()));

            if (load >= maxLoad) {
                maxLoad = load;
                maxLoadTime = step.getKey();
            }
        }
        return maxLoadTime == Integer.MIN_VALUE ? null : maxLoadTime;
    }
}
