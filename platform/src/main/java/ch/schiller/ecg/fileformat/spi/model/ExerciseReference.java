/*
 * Same data as a step, kept apart by its type; the exercise data stores references in its map by
 * reference type, not by start time.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

/**
 * A reference beat of an exercise test (before the load, or at the maximum ST depression): the rhythm and averaged
 * beats when it was taken, and their measurements.
 */
public class ExerciseReference extends ExerciseStep {
    private static final long serialVersionUID = 1L;

    public ExerciseReference(IImmutableSampleList2D rhythmSampleList, IImmutableSampleList2D averageSampleList) {
        super(rhythmSampleList, averageSampleList);
    }
}
