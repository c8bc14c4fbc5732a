/*
 * Values of the semaxml root's type attribute; EXAMREQ is the only constant.
 */
package ch.schiller.recording.semaxml.model;

public enum ESemaXmlType {
  EXAMREQ
}
