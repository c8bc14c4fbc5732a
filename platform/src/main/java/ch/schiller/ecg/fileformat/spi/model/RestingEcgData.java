/*
 * Holds a resting ECG's recorded rhythm, averages and measurements, plus remeasurements kept in a
 * TreeMap keyed by time. The getLatest methods read the entry at lastKey of that map and fall back
 * to the recorded values when it is empty. checkConsistency extends the base list of problems with
 * the rhythm and remeasurement checks.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The data of a resting ECG: the rhythm (10 s of all leads), the averaged beats and the measurements as the
 * recording made them, and each later remeasurement (edited averages and measurements) by its time. The latest
 * averages and measurements are those of the last remeasurement, or the original ones if there is none.
 */
public class RestingEcgData extends AbstractEcgData {
    private static final long serialVersionUID = 1L;

    /** A remeasurement of a resting ECG: its time, the averaged beats and measurements it gave. */
    public static class RestingRemeasure implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Kept only for the map key and never returned by a getter.
         */
        private final ZonedDateTime timestamp;
        private final IImmutableSampleList2D averageSampleList;
        private final IImmutableMeasurementSet measurementSet;

        public RestingRemeasure(ZonedDateTime timestamp, IImmutableSampleList2D averageSampleList,
                IImmutableMeasurementSet measurementSet) {
            this.timestamp = timestamp;
            this.averageSampleList = averageSampleList;
            this.measurementSet = measurementSet;
        }

        public IImmutableSampleList2D getAverageSampleList() {
            return averageSampleList;
        }

        public IImmutableMeasurementSet getMeasurementSet() {
            return measurementSet;
        }
    }

    private IImmutableSampleList2D rhythmSampleList;
    private IImmutableSampleList2D averageSampleList;
    /**
     * Starts as EMPTY_SET, and its setter maps null back to that, so getMeasurementMap never
     * returns null.
     */
    private IImmutableMeasurementSet measurementMap = MeasurementUtils.EMPTY_SET;
    /**
     * Ordered by key, so lastKey is the newest remeasurement that getLatestAverageSampleList and
     * getLatestMeasurementSet read.
     */
    private TreeMap<ZonedDateTime, RestingRemeasure> reinterpretationMap = new TreeMap<>();

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.RestingECG;
    }

    public IImmutableSampleList2D getRhythmSampleList() {
        return rhythmSampleList;
    }

    public void setRhythmSampleList(IImmutableSampleList2D rhythmSampleList) {
        this.rhythmSampleList = rhythmSampleList;
    }

    /** The averaged beats as the recording made them. */
    public IImmutableSampleList2D getAverageSampleList() {
        return averageSampleList;
    }

    public void setAverageSampleList(IImmutableSampleList2D averageSampleList) {
        this.averageSampleList = averageSampleList;
    }

    /** The measurements as the recording made them. */
    public IImmutableMeasurementSet getMeasurementMap() {
        return measurementMap;
    }

    public void setMeasurementMap(IImmutableMeasurementSet measurementMap) {
        // Null becomes EMPTY_SET so that callers need no null check.
        this.measurementMap = measurementMap == null ? MeasurementUtils.EMPTY_SET : measurementMap;
    }

    /** The remeasurements by time, oldest first. */
    public SortedMap<ZonedDateTime, RestingRemeasure> getReinterpretationMap() {
        // Returns the live map, so entries added through it change what the getLatest methods
        // return.
        return reinterpretationMap;
    }

    public void setReinterpretationMap(SortedMap<ZonedDateTime, RestingRemeasure> reinterpretationMap) {
        // Copies into a new TreeMap; since the argument is a SortedMap, the copy keeps that map's
        // ordering, and later changes to the caller's map do not reach this one.
        this.reinterpretationMap = reinterpretationMap == null ? new TreeMap<>() : new TreeMap<>(reinterpretationMap);
    }

    /** The averaged beats of the last remeasurement, or the original ones. */
    public IImmutableSampleList2D getLatestAverageSampleList() {
        // With remeasurements at 09:00 and 10:00, the 10:00 entry's averages are returned; with
        // none, the recorded averages are returned.
        return reinterpretationMap.isEmpty() ? averageSampleList
                : reinterpretationMap.get(reinterpretationMap.lastKey()).getAverageSampleList();
    }

    /** The measurements of the last remeasurement, or the original ones. */
    public IImmutableMeasurementSet getLatestMeasurementSet() {
        return reinterpretationMap.isEmpty() ? measurementMap
                : reinterpretationMap.get(reinterpretationMap.lastKey()).getMeasurementSet();
    }

    @Override
    public List<String> checkConsistency() {
        // Adds to the problem list the superclass returns.
        List<String> problems = super.checkConsistency();
        if (rhythmSampleList == null) {
            problems.add("no rhythm");
        }
        // Flags a remeasurement key that maps to null, since the getLatest methods would call a
        // method on that value.
        if (reinterpretationMap.values().stream().anyMatch(Objects::isNull)) {
            problems.add("an empty remeasurement");
        }
        return problems;
    }
}
