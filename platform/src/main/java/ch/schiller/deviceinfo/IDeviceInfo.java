/*
 * Declares read-only access to the station's identity, model, software version, recording hardware
 * and place.
 */
package ch.schiller.deviceinfo;

/** What the station knows about itself, and where it stands. */
public interface IDeviceInfo {

    /** The id of the station, which locks, work items and exports name it by. */
    String getDeviceId();

    /**
     * The serial number as an object, whose getAsString gives the printed text.
     */
    ISerialNumber getSerialNumber();

    /** The model name of the station. */
    String getDeviceModel();

    /**
     * The software version, whose getVersionId orders versions by number.
     */
    DeviceVersion getVersion();

    /** The id of the application that makes the recordings. */
    String getApplicationId();

    /** The id of the recording hardware, or null if unknown. */
    String getHardwareDeviceId();

    /** The revision of the recording hardware, or null if unknown. */
    String getHardwareRevision();

    /** The institute the station belongs to. */
    String getInstitute();

    /** The department the station belongs to. */
    String getDepartment();
}
