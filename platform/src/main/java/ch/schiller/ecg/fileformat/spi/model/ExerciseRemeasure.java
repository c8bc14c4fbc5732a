package ch.schiller.ecg.fileformat.spi.model;

public class ExerciseRemeasure {
}
