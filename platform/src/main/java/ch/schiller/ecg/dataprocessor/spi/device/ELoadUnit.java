/*
 * Unit carried by every LoadValue; a plain enum with no conversion between units.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/** Units of ergometer load values. */
public enum ELoadUnit {
    WATT,
    WATT_PER_KILOGRAMM,
    KMH,
    MPH,
    PERCENT
}
