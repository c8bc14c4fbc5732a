/*
 * Holds the exercise data in mutable collections. Each setter replaces a null with an empty
 * default and copies the given collection, while each getter returns the stored object itself, so
 * changes made through a getter reach the data. getLatestEventList picks the newest edit by key
 * order, and checkConsistency adds this data's checks to those of RecordingData.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The data of an exercise ECG: the full rhythm, the trends, the measurements of the whole test, each step by its start
 * time (ms from the recording start), the reference beats by type, and the events as recorded with each later edit of
 * them by its time. The latest events are those of the last edit, or the recorded ones.
 */
public class ExerciseEcgData extends AbstractEcgData {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; checkConsistency then reports "no rhythm".
     */
    private IImmutableSampleList2D rhythmSampleList;
    /**
     * Concrete collection types, all Serializable, so the whole object can be written with Java
     * serialization.
     */
    private ArrayList<IImmutableSampleList2D> trendSampleLists = new ArrayList<>();
    private IImmutableMeasurementSet measurementMap = MeasurementUtils.EMPTY_SET;
    private TreeMap<Integer, ExerciseStep> stepMap = new TreeMap<>();
    private EnumMap<EExerciseReferenceType, ExerciseReference> referenceMap = new EnumMap<>(EExerciseReferenceType.class);
    private IEventList eventList = EventListUtils.EMPTY_EVENTLIST;
    private TreeMap<ZonedDateTime, ExerciseRemeasure> reinterpretationMap = new TreeMap<>();

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.ExerciseECG;
    }

    public IImmutableSampleList2D getRhythmSampleList() {
        return rhythmSampleList;
    }

    public void setRhythmSampleList(IImmutableSampleList2D rhythmSampleList) {
        this.rhythmSampleList = rhythmSampleList;
    }

    public List<IImmutableSampleList2D> getTrendSampleLists() {
        return trendSampleLists;
    }

    public void setTrendSampleLists(List<IImmutableSampleList2D> trendSampleLists) {
        // Copies, so a later change to the caller's list does not reach the data.
        this.trendSampleLists = trendSampleLists == null ? new ArrayList<>() : new ArrayList<>(trendSampleLists);
    }

    public IImmutableMeasurementSet getMeasurementMap() {
        return measurementMap;
    }

    public void setMeasurementMap(IImmutableMeasurementSet measurementMap) {
        this.measurementMap = measurementMap == null ? MeasurementUtils.EMPTY_SET : measurementMap;
    }

    /** The steps by start time in ms from the recording start. */
    public SortedMap<Integer, ExerciseStep> getStepMap() {
        return stepMap;
    }

    public void setStepMap(SortedMap<Integer, ExerciseStep> stepMap) {
        // The TreeMap(SortedMap) constructor keeps the given map's ordering, so its comparator
        // carries over.
        this.stepMap = stepMap == null ? new TreeMap<>() : new TreeMap<>(stepMap);
    }

    public Map<EExerciseReferenceType, ExerciseReference> getReferenceMap() {
        return referenceMap;
    }

    public void setReferenceMap(Map<EExerciseReferenceType, ExerciseReference> referenceMap) {
        // Starts a new map so entries of a former map never remain; EnumMap refuses a null key
        // with NullPointerException.
        this.referenceMap = new EnumMap<>(EExerciseReferenceType.class);
        if (referenceMap != null) {
            this.referenceMap.putAll(referenceMap);
        }
    }

    /** The events as recorded. */
    public IEventList getEventList() {
        return eventList;
    }

    public void setEventList(IEventList eventList) {
        this.eventList = eventList == null ? EventListUtils.EMPTY_EVENTLIST : eventList;
    }

    /** The edits of the events by time, oldest first. */
    public SortedMap<ZonedDateTime, ExerciseRemeasure> getReinterpretationMap() {
        return reinterpretationMap;
    }

    public void setReinterpretationMap(SortedMap<ZonedDateTime, ExerciseRemeasure> reinterpretationMap) {
        this.reinterpretationMap = reinterpretationMap == null ? new TreeMap<>() : new TreeMap<>(reinterpretationMap);
    }

    /** The events of the last edit, or the recorded ones. */
    public IEventList getLatestEventList() {
        // lastKey is the greatest time in the map's order; e.g. edits at 10:00 and 11:00 on one
        // day give the 11:00 list, and with no edit the recorded events, never null, come back.
        return reinterpretationMap.isEmpty() ? eventList
                : reinterpretationMap.get(reinterpretationMap.lastKey()).getEventList();
    }

    @Override
    public List<String> checkConsistency() {
        // Starts from the parent's list, which holds "no recording" when the recording is missing.
        List<String> problems = super.checkConsistency();
        if (rhythmSampleList == null) {
            problems.add("no rhythm");
        }
        // TreeMap allows null values, so a start time mapped to null is reported as an empty step.
        if (stepMap.values().stream().anyMatch(step -> step == null)) {
            problems.add("an empty step");
        }
        return problems;
    }
}
