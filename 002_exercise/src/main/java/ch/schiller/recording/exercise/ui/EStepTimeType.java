package ch.schiller.recording.exercise.ui;

/**
 * Enum type for the exercise step time type.
 *
 */
public enum EStepTimeType {

    /**
     * Chooses whether the step time is shown as elapsed or remaining.
     */
    Elapsed,
    Remaining
}
