/*
 * Names the exercise step kinds, each with a fixed numeric id.
 */
package ch.schiller.ecg.pdms.model;

/** The kind of a step of an exercise test. The id is stored in recording files. */
public enum EExerciseStepType {
    /**
     * The ids are written to files, so a constant must keep its id; 0 marks an invalid step.
     */
    InvalidStepType(0),
    Supine(1),
    Sitting(2),
    Standing(3),
    WarmUp(4),
    Work(5),
    Recover(6);

    private final int id;

    EExerciseStepType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
