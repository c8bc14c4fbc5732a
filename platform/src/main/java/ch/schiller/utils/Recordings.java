package ch.schiller.utils;

public class Recordings {
}
