/*
 * Stand-in for the driver of the Trackmaster treadmills through a device node of the system
 * (a FUSE file such as /dev/trackmaster). It behaves as the serial stand-in TrackmasterDevice:
 * nothing is read from or written to the node.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.pdms.model.ESpeed;

public class TrackmasterFUSEDevice extends TrackmasterDevice {

    public TrackmasterFUSEDevice(DeviceIdentification deviceId, String devicePath, ESpeed speedUnit, int maxSpeed,
            int maxElevation) {
        super(deviceId, null, speedUnit, maxSpeed, maxElevation);
    }
}
