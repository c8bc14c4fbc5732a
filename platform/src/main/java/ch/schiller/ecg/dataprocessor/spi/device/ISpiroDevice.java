package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;

import javax.annotation.Nullable;

/** A spirometer sensor that streams a flow curve. */
public interface ISpiroDevice extends IDevice {

    /**
     * Starts streaming the flow (signal SPIRO_FLOW) to the listener, in blocks on the device's
     * thread, until {@link #stop()}.
     *
     * @param profile what the device should measure or play; null for its default
     */
    void start(@Nullable SpiroProfile profile, ISampleDataListener listener);

    /** Stops streaming; no block reaches the listener after this returns. */
    void stop();
}
