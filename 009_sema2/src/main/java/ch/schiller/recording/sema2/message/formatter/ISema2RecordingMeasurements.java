/*
 * One formatting step that writes its fields into the given formatter.
 */
package ch.schiller.recording.sema2.message.formatter;

@FunctionalInterface
public interface ISema2RecordingMeasurements {
  void format(Sema2MessageFormatter formatter);
}
