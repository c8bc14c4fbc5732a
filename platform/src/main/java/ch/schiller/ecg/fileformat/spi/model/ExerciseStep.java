/*
 * Bundles two sample lists, fixed at construction, with a measurement set that can be replaced
 * later.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.io.Serializable;

/** One step of an exercise test as stored: the rhythm and averaged beats at its end, and its measurements. */
public class ExerciseStep implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists are final and taken as given, null included.
     */
    private final IImmutableSampleList2D rhythmSampleList;
    private final IImmutableSampleList2D averageSampleList;
    /**
     * Starts as the empty set, and the setter maps null to it, so the getter never returns null.
     */
    private IImmutableMeasurementSet measurementMap = MeasurementUtils.EMPTY_SET;

    public ExerciseStep(IImmutableSampleList2D rhythmSampleList, IImmutableSampleList2D averageSampleList) {
        this.rhythmSampleList = rhythmSampleList;
        this.averageSampleList = averageSampleList;
    }

    public IImmutableSampleList2D getRhythmSampleList() {
        return rhythmSampleList;
    }

    public IImmutableSampleList2D getAverageSampleList() {
        return averageSampleList;
    }

    public IImmutableMeasurementSet getMeasurementMap() {
        return measurementMap;
    }

    public void setMeasurementMap(IImmutableMeasurementSet measurementMap) {
        this.measurementMap = measurementMap == null ? MeasurementUtils.EMPTY_SET : measurementMap;
    }
}
