/*
 * Lists the spirometry table kinds: FVC, SVC, MVV, FVC with SVC, and Measurement.
 */
package ch.schiller.recording.spiro;

public enum ESpirometryTableType {

    FVC,
    SVC,
    MVV,
    FVC_SVC,
    Measurement

}
