package ch.schiller.ecg.pdms.model;

/** The ergometer of an exercise test. */
public enum EExerciseType {
    Undefined, Bicycle, Treadmill
}
