/*
 * The advice set choices for the measurement library; Off asks for none.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

/** Which advice set the measurement library adds to its statements. */
public enum EAdviceType {
    Off,
    Athletes,
    Athletes2017,
    CCAA
}
