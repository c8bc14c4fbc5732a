/*
 * Coupling tag that an IEcgAmplifier reports through getAmplifierType, with Undefined as one of
 * the values.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/** Coupling of the ECG amplifier input: AC with a high-pass in front, or DC. */
public enum EAmplifierType {
    Undefined,
    AC,
    DC
}
