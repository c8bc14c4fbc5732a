/*
 * Stand-in for the driver of the P10 ergometer bikes (ErgoLine, ErgoSana) on a serial line. Once
 * started (remote control), it follows the load it is told as the bike's brake does, 50 W per
 * second, within 0 and its highest load, and reports the load reached in whole watts. It sends
 * nothing over the line: nothing answers there.
 */
package ch.schiller.ergo.device.p10;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.stubs.ergo.Ramp;

import java.util.function.LongSupplier;

public class P10Device implements IBikeDevice {

    static final double WATT_PER_SECOND = 50;

    private final DeviceIdentification deviceId;
    private final int maxLoad;
    private final Ramp load;
    private volatile boolean started;

    public P10Device(DeviceIdentification deviceId, IDeviceConnection connection, int maxLoad) {
        this(deviceId, maxLoad, System::currentTimeMillis);
    }

    P10Device(DeviceIdentification deviceId, int maxLoad, LongSupplier clockMillis) {
        this.deviceId = deviceId;
        this.maxLoad = maxLoad;
        this.load = new Ramp(WATT_PER_SECOND, clockMillis);
    }

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    @Override
    public void start() {
        started = true;
    }

    /** Ignored until started; a load outside 0 and the highest load is held at the limit. */
    @Override
    public void setLoad(LoadValue value) {
        if (value.getUnit() != ELoadUnit.WATT) {
            throw new IllegalArgumentException("The bike takes loads in watts, not " + value.getUnit());
        }
        if (started) {
            load.setTarget(Math.max(0, Math.min(maxLoad, value.getValue())));
        }
    }

    /** Null until started (the bike reports nothing before remote control). */
    @Override
    public LoadValue getLoad() {
        return started ? new LoadValue(Math.round(load.value()), ELoadUnit.WATT) : null;
    }

    @Override
    public int getMaxLoad() {
        return maxLoad;
    }
}
