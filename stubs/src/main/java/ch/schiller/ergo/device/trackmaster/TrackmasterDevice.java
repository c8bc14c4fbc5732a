/*
 * Stand-in for the driver of the Trackmaster treadmills on a serial line. It follows the speed and
 * grade it is told as the belt and the lift do (1 km/h and 1 % per second), within 0 and its
 * highest speed and grade, and reports what it reached in its speed unit, to 0.1. It sends nothing
 * over the line: nothing answers there.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.stubs.ergo.Ramp;

import java.math.BigDecimal;
import java.util.function.LongSupplier;

public class TrackmasterDevice implements ITreadmillDevice {

    static final double KMH_PER_SECOND = 1;
    static final double PERCENT_PER_SECOND = 1;

    private final DeviceIdentification deviceId;
    private final ESpeed speedUnit;
    private final int maxSpeed;
    private final int maxElevation;
    private final Ramp speed;
    private final Ramp elevation;

    public TrackmasterDevice(DeviceIdentification deviceId, IDeviceConnection connection, ESpeed speedUnit, int maxSpeed,
            int maxElevation) {
        this(deviceId, speedUnit, maxSpeed, maxElevation, System::currentTimeMillis);
    }

    TrackmasterDevice(DeviceIdentification deviceId, ESpeed speedUnit, int maxSpeed, int maxElevation,
            LongSupplier clockMillis) {
        this.deviceId = deviceId;
        this.speedUnit = speedUnit;
        this.maxSpeed = maxSpeed;
        this.maxElevation = maxElevation;
        this.speed = new Ramp(ESpeed.kmh.convertToSpeedUnit(speedUnit, BigDecimal.valueOf(KMH_PER_SECOND)).doubleValue(),
                clockMillis);
        this.elevation = new Ramp(PERCENT_PER_SECOND, clockMillis);
    }

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    /** Takes km/h or mph; a speed outside 0 and the highest speed is held at the limit. */
    @Override
    public void setSpeed(LoadValue value) {
        ESpeed unit;
        if (value.getUnit() == ELoadUnit.KMH) {
            unit = ESpeed.kmh;
        } else if (value.getUnit() == ELoadUnit.MPH) {
            unit = ESpeed.mph;
        } else {
            throw new IllegalArgumentException("The treadmill takes speeds in km/h or mph, not " + value.getUnit());
        }
        double own = unit.convertToSpeedUnit(speedUnit, BigDecimal.valueOf(value.getValue())).doubleValue();
        speed.setTarget(Math.max(0, Math.min(maxSpeed, own)));
    }

    /** Takes percent; a grade outside 0 and the highest grade is held at the limit. */
    @Override
    public void setElevation(LoadValue value) {
        if (value.getUnit() != ELoadUnit.PERCENT) {
            throw new IllegalArgumentException("The treadmill takes grades in percent, not " + value.getUnit());
        }
        elevation.setTarget(Math.max(0, Math.min(maxElevation, value.getValue())));
    }

    @Override
    public LoadValue getSpeed() {
        return new LoadValue(tenths(speed.value()), speedUnit == ESpeed.mph ? ELoadUnit.MPH : ELoadUnit.KMH);
    }

    @Override
    public LoadValue getElevation() {
        return new LoadValue(tenths(elevation.value()), ELoadUnit.PERCENT);
    }

    @Override
    public int getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public int getMaxElevation() {
        return maxElevation;
    }

    private static double tenths(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
