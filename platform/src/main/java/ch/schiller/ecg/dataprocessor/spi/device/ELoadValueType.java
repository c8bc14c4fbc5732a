/*
 * Tags which quantity a load value sets; a plain enum with no unit or value.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/** What an ergometer load value sets: treadmill speed and elevation, bike load absolute or per kilogram. */
public enum ELoadValueType {
    SPEED,
    ELEVATION,
    WATT,
    WATT_PER_KILOGRAMM
}
