/*
 * Names the temperature, pressure and humidity conditions volumes are reported at, with Undefined
 * for none given.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

/** The conditions spirometry volumes are given at. */
public enum ESpirometryStandard {
    Undefined,
    /** Body temperature and pressure, saturated. */
    BTPS,
    /** Ambient temperature and pressure, saturated. */
    ATPS,
    /** Standard temperature and pressure, dry. */
    STPD
}
