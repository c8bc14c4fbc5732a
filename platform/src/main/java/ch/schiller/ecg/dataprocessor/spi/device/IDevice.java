/*
 * Common base of all devices, which here expose only their DeviceIdentification.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/** A device attached to the workstation. */
public interface IDevice {

    DeviceIdentification getDeviceId();
}
