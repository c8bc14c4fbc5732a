/*
 * Stores the last requested load and returns it unchanged, in whatever unit it came; nothing is
 * sent to any device.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

/**
 * A bike that the workstation cannot drive: the operator sets the load on the ergometer by hand.
 * It reports the load it was last told, so the protocol and the trends keep the intended load.
 */
public class UnsupportedBikeDevice implements IBikeDevice {

    /** The highest load a protocol may ask for. */
    public static final int MAX_LOAD = 1000;

    private final DeviceIdentification deviceId = new DeviceIdentification("Unsupported", "Unsupported", "unsupported-bike");
    private volatile LoadValue load;

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    @Override
    public void start() {
        // Before start the load is null, which getLoad reports as unknown; start resets it to 0 W.
        load = new LoadValue(0, ELoadUnit.WATT);
    }

    @Override
    public void setLoad(LoadValue load) {
        // Accepted as given, without a check against MAX_LOAD.
        this.load = load;
    }

    @Override
    public LoadValue getLoad() {
        return load;
    }

    @Override
    public int getMaxLoad() {
        return MAX_LOAD;
    }
}
