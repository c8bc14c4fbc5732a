/*
 * Keeps the last requested speed and elevation in volatile fields, so readers on other threads see
 * the newest value; the limits are constants.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/**
 * A treadmill that the workstation cannot drive: the operator sets speed and grade by hand. It
 * reports the values it was last told, so the protocol and the trends keep the intended load.
 */
public class UnsupportedTreadmillDevice implements ITreadmillDevice {

    public static final int MAX_SPEED = 40;
    public static final int MAX_ELEVATION = 25;

    private final DeviceIdentification deviceId = new DeviceIdentification("Unsupported", "Unsupported", "unsupported-treadmill");
    /**
     * Null until the first set call, which ITreadmillDevice allows as unknown.
     */
    private volatile LoadValue speed;
    private volatile LoadValue elevation;

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    @Override
    public void setSpeed(LoadValue speed) {
        // No range check against MAX_SPEED; the value and its unit are stored as given.
        this.speed = speed;
    }

    @Override
    public void setElevation(LoadValue elevation) {
        this.elevation = elevation;
    }

    @Override
    public LoadValue getSpeed() {
        return speed;
    }

    @Override
    public LoadValue getElevation() {
        return elevation;
    }

    @Override
    public int getMaxSpeed() {
        return MAX_SPEED;
    }

    @Override
    public int getMaxElevation() {
        return MAX_ELEVATION;
    }
}
