package ch.schiller.ecg.fileformat.spi;

public class EventListFormatException extends Exception {
}
