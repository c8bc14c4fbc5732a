/*
 * Records a REFERENCE event with the file index of the stored reference, its kind and a
 * description. The renderer shows the translated kind as the first text and the description as the
 * second, with null shown as empty.
 */
package ch.schiller.ecg.pdms.model.event.exercise;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;

/** The time a reference beat of an exercise test was taken; the file index names the stored reference. */
public class ExerciseReferenceEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final int fileIndex;
    private final EExerciseReferenceType referenceType;
    private final String description;

    public ExerciseReferenceEvent(int timestamp, int fileIndex, EExerciseReferenceType referenceType,
            String description) {
        super(EEventType.REFERENCE, timestamp);
        this.fileIndex = fileIndex;
        this.referenceType = referenceType;
        // May be null; the renderer shows null as an empty text.
        this.description = description;
    }

    public EExerciseReferenceType getReferenceType() {
        return referenceType;
    }

    public String getDescription() {
        return description;
    }
}
