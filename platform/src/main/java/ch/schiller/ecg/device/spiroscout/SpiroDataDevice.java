/*
 * Keeps the one spirometer connection of the application: the connected device and the active
 * profile are JavaFX properties, startStreaming starts the device with the profile and passes
 * deliver as its sink, and deliver hands each block to the current listeners. Start, stop and the
 * streaming check share the instance's lock, and replacing the device stops any streaming first.
 */
package ch.schiller.ecg.device.spiroscout;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.device.ISpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SpiroProfile;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hub between the spirometer and the application: the start hands in the connected
 * spirometer, the recordings choose its active profile and listen to the flow it streams. Blocks
 * reach the listeners on the device's thread; a listener that throws is logged and the others still
 * get the block.
 */
public final class SpiroDataDevice {

    private static final Logger LOG = LoggerFactory.getLogger(SpiroDataDevice.class);
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final SpiroDataDevice INSTANCE = new SpiroDataDevice();

    private final ObjectProperty<ISpiroDevice> device = new SimpleObjectProperty<>();
    private final ObjectProperty<SpiroProfile> activeProfile = new SimpleObjectProperty<>();
    /**
     * Copy-on-write, so deliver iterates a snapshot: a listener added or removed during a delivery
     * takes effect from the next block, and no ConcurrentModificationException arises.
     */
    private final Set<ISampleDataListener> visualisationListeners = new CopyOnWriteArraySet<>();
    /**
     * The device that was started and not yet stopped; null when nothing streams, and isStreaming
     * reads only this.
     */
    private ISpiroDevice streamingDevice;

    /**
     * The change listener fires only when the value really changes, to null included, and runs
     * stopStreaming on the thread that set the property.
     */
    private SpiroDataDevice() {
        // a new device never streams on behalf of the old one
        device.addListener((obs, oldDevice, newDevice) -> stopStreaming());
    }

    public static SpiroDataDevice getInstance() {
        return INSTANCE;
    }

    /** The connected spirometer; null when none is. */
    public ObjectProperty<ISpiroDevice> deviceProperty() {
        return device;
    }

    /** What the spirometer measures or plays at the next start; null for its default. */
    public ObjectProperty<SpiroProfile> activeProfileProperty() {
        return activeProfile;
    }

    /** Adding twice has no effect. */
    public void addVisualisationListener(ISampleDataListener listener) {
        visualisationListeners.add(listener);
    }

    public void removeVisualisationListener(ISampleDataListener listener) {
        visualisationListeners.remove(listener);
    }

    /**
     * Starts the spirometer with the active profile (again from its start if it streams already).
     *
     * @throws IllegalStateException if no spirometer is connected
     */
    public synchronized void startStreaming() {
        ISpiroDevice current = device.get();
        if (current == null) {
            throw new IllegalStateException("No spirometer connected");
        }
        // Stopping first makes a second call restart the stream instead of starting it twice.
        stopStreaming();
        // The profile is read now, so a later change of activeProfile applies only at the next
        // start; if start throws, streamingDevice stays null because it is set only after start
        // returns.
        current.start(activeProfile.get(), this::deliver);
        streamingDevice = current;
    }

    /** Stops the spirometer; nothing happens if it does not stream. */
    public synchronized void stopStreaming() {
        if (streamingDevice != null) {
            streamingDevice.stop();
            streamingDevice = null;
        }
    }

    public synchronized boolean isStreaming() {
        return streamingDevice != null;
    }

    /**
     * Not synchronized, so listeners run without the instance's lock; only RuntimeException is
     * caught, so an Error still reaches the device's thread.
     */
    private void deliver(ChannelMetaData channel, ISampleList2D samples) {
        for (ISampleDataListener listener : visualisationListeners) {
            try {
                listener.sampleDataAdded(channel, samples);
            } catch (RuntimeException ex) {
                LOG.error("Listener {} failed on {}", listener, channel, ex);
            }
        }
    }
}
