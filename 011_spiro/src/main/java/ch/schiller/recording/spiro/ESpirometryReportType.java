/*
 * Names the two variants a spirometry report can be based on: Best and Trial1.
 */
package ch.schiller.recording.spiro;

public enum ESpirometryReportType {

    Best,
    Trial1

}
