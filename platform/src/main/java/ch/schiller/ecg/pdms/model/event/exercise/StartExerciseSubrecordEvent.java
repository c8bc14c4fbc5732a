/*
 * Records a START_SUBRECORD event for a step of an exercise test. The renderer writes the
 * translated step type and adds the type index when it is above 0, so index 2 shows the type
 * followed by " 2" and index 0 shows the type alone.
 */
package ch.schiller.ecg.pdms.model.event.exercise;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

/**
 * The start of a step of an exercise test: its file index (counting all steps from 1), its type and its index among
 * the steps of that type (from 1; 0 for steps of which there is only one).
 */
public class StartExerciseSubrecordEvent extends Event {
    private static final long serialVersionUID = 1L;

    /**
     * Counts all steps from 1, across every type, while stepTypeIndex counts only within one type.
     */
    private final int fileIndex;
    private final EExerciseStepType stepType;
    private final int stepTypeIndex;

    public StartExerciseSubrecordEvent(int timestamp, int fileIndex, EExerciseStepType stepType, int stepTypeIndex) {
        super(EEventType.START_SUBRECORD, timestamp);
        this.fileIndex = fileIndex;
        this.stepType = stepType;
        this.stepTypeIndex = stepTypeIndex;
    }

    public EExerciseStepType getStepType() {
        return stepType;
    }

    public int getStepTypeIndex() {
        return stepTypeIndex;
    }
}
