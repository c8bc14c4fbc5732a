/*
 * The two measurement depths the library can be asked for.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

/** Depth of the measurement: Light measures the average beats only, Full also the rhythm. */
public enum EMeasurementMode {
    Light,
    Full
}
