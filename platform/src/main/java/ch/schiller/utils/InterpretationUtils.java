package ch.schiller.utils;

public class InterpretationUtils {
}
