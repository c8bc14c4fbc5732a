/*
 * Holds a spirometry recording as steps keyed by step type, the raw samples per step, the
 * predicted values with their lower limits, and an event list. Each step pairs its trials by
 * index: the sample list at position i and the measurement set at position i belong to the same
 * trial. checkConsistency reports each step whose two lists differ in length.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a spirometry: each step (manoeuvre before or after the bronchodilator) with its trials, the samples as
 * the spirometer gave them, the predicted values and their lower limits of normal, and the events (set-up,
 * calibration, guideline, quality grades, smoking).
 */
public class SpirometryData extends RecordingData {
    private static final long serialVersionUID = 1L;

    /** One step of a spirometry: a sample list and a measurement set for each trial, in trial order. */
    public static class SpirometryStep implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Parallel to measurementLists, one entry per trial in trial order.
         */
        private final ArrayList<IImmutableSampleList2D> sampleLists;
        private final ArrayList<IImmutableMeasurementSet> measurementLists;

        public SpirometryStep(List<? extends IImmutableSampleList2D> sampleLists,
                List<? extends IImmutableMeasurementSet> measurementLists) {
            // Both lists are copied, and null becomes empty, so later changes to the caller's
            // lists do not reach the step.
            this.sampleLists = sampleLists == null ? new ArrayList<>() : new ArrayList<>(sampleLists);
            this.measurementLists = measurementLists == null ? new ArrayList<>() : new ArrayList<>(measurementLists);
        }

        /** The samples of each trial (read only). */
        public List<IImmutableSampleList2D> getSampleLists() {
            // Read-only views: the step can only be built with its trials, not changed through a
            // getter.
            return Collections.unmodifiableList(sampleLists);
        }

        /** The measurements of each trial (read only). */
        public List<IImmutableMeasurementSet> getMeasurementLists() {
            return Collections.unmodifiableList(measurementLists);
        }
    }

    /**
     * An EnumMap iterates in the declaration order of the step types, which is the order
     * getStepMap reports.
     */
    private EnumMap<ESpirometryStepType, SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
    /**
     * Raw samples per step, kept apart from the step trials.
     */
    private EnumMap<ESpirometryStepType, List<IImmutableSampleList2D>> originSamplesMap =
            new EnumMap<>(ESpirometryStepType.class);
    private IImmutableMeasurementSet predictedMap = MeasurementUtils.EMPTY_SET;
    private IImmutableMeasurementSet lowerLimitMap = MeasurementUtils.EMPTY_SET;
    private IEventList eventList = EventListUtils.EMPTY_EVENTLIST;

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.Spirometry;
    }

    /** The steps, in the order of the step types. */
    public Map<ESpirometryStepType, SpirometryStep> getStepMap() {
        return stepMap;
    }

    public void setStepMap(Map<ESpirometryStepType, SpirometryStep> stepMap) {
        // A fresh EnumMap is built so that a map of any type or ordering is brought into step-type
        // order; null gives an empty map.
        this.stepMap = new EnumMap<>(ESpirometryStepType.class);
        if (stepMap != null) {
            this.stepMap.putAll(stepMap);
        }
    }

    /** The trial samples of each step as the spirometer gave them, before any processing. */
    public Map<ESpirometryStepType, List<IImmutableSampleList2D>> getOriginSamplesMap() {
        return originSamplesMap;
    }

    public void setOriginSamplesMap(Map<ESpirometryStepType, List<IImmutableSampleList2D>> originSamplesMap) {
        this.originSamplesMap = new EnumMap<>(ESpirometryStepType.class);
        if (originSamplesMap != null) {
            // Each list is copied, so later changes to the caller's lists do not reach this map.
            originSamplesMap.forEach((type, lists) -> this.originSamplesMap.put(type, new ArrayList<>(lists)));
        }
    }

    /** The predicted (reference) values. */
    public IImmutableMeasurementSet getPredictedMap() {
        return predictedMap;
    }

    public void setPredictedMap(IImmutableMeasurementSet predictedMap) {
        this.predictedMap = predictedMap == null ? MeasurementUtils.EMPTY_SET : predictedMap;
    }

    /** The lower limits of normal of the predicted values. */
    public IImmutableMeasurementSet getLowerLimitMap() {
        return lowerLimitMap;
    }

    public void setLowerLimitMap(IImmutableMeasurementSet lowerLimitMap) {
        this.lowerLimitMap = lowerLimitMap == null ? MeasurementUtils.EMPTY_SET : lowerLimitMap;
    }

    public IEventList getEventList() {
        return eventList;
    }

    public void setEventList(IEventList eventList) {
        this.eventList = eventList == null ? EventListUtils.EMPTY_EVENTLIST : eventList;
    }

    @Override
    public List<String> checkConsistency() {
        List<String> problems = super.checkConsistency();
        // Runs in step-type order, one problem per mismatched step. For example, three sample
        // lists but two measurement sets gives "type: 3 sample lists but 2 measurement sets".
        stepMap.forEach((type, step) -> {
            if (step.getSampleLists().size() != step.getMeasurementLists().size()) {
                problems.add(type + ": " + step.getSampleLists().size() + " sample lists but "
                        + step.getMeasurementLists().size() + " measurement sets");
            }
        });
        return problems;
    }
}
