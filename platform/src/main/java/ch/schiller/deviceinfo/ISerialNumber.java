package ch.schiller.deviceinfo;

/** The serial number of the station. */
public interface ISerialNumber {

    /** The serial number as printed on the device. */
    String getAsString();
}
