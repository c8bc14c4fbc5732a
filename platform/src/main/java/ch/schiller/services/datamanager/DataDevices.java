/*
 * Routes every data block of the current ECG amplifier to two listener sets and derives the lead
 * configuration from the wave blocks. setEcgAmplifier stops the old amplifier and starts the new
 * one with this hub as its listener; from then on sampleDataAdded runs on the amplifier's thread.
 * The lead configuration lives in a JavaFX property. A change detected in the stream is posted to
 * the FX thread, while a change made by the application is passed to the amplifier. The streamed
 * value is kept apart so these two directions can be told apart and neither echoes the other.
 */
package ch.schiller.services.datamanager;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IEcgAmplifier;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hub between the devices and the application. The ECG amplifier streams its wave, numeric
 * and quality blocks here; each block goes first to the visualisation listeners (live views), then
 * to the storage listeners (recordings), on the amplifier's thread. A listener that throws is
 * logged and the others still get the block. The lead configuration follows the leads of the wave
 * data and changes on the JavaFX thread; one set there (a lead selector) is handed to the amplifier.
 * The external devices (bike, treadmill, NIBP, SpO2) are handed in by the start and are null when
 * absent.
 */
public final class DataDevices implements ISampleDataListener {

    private static final Logger LOG = LoggerFactory.getLogger(DataDevices.class);
    private static final DataDevices INSTANCE = new DataDevices();

    /**
     * Copy-on-write sets let listeners be added or removed from any thread while a block is being
     * delivered; a delivery in progress uses the set as it was when it began.
     */
    private final Set<ISampleDataListener> visualisationListeners = new CopyOnWriteArraySet<>();
    private final Set<ISampleDataListener> storageListeners = new CopyOnWriteArraySet<>();
    private final ObjectProperty<ELeadConfiguration> leadConfiguration = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
    /**
     * The last configuration seen in the stream, written on the amplifier's thread and read by the
     * property listener on the FX thread.
     */
    private volatile ELeadConfiguration streamedLeadConfiguration = ELeadConfiguration.UNDEFINED;
    private volatile IEcgAmplifier amplifier;
    private volatile IBikeDevice bikeDevice;
    private volatile ITreadmillDevice treadmillDevice;
    private volatile INibpDevice nibpDevice;

    private DataDevices() {
        leadConfiguration.addListener((obs, old, chosen) -> {
            IEcgAmplifier current = amplifier;
            // A value equal to the streamed one came from the stream itself and is not sent back;
            // only a different choice, such as a selector's, reaches the amplifier.
            if (chosen != streamedLeadConfiguration && current != null) {
                current.setLeadConfiguration(chosen);
            }
        });
    }

    public static DataDevices getInstance() {
        return INSTANCE;
    }

    /** Stops the current amplifier, if any, and starts the given one (null for none). */
    public synchronized void setEcgAmplifier(IEcgAmplifier newAmplifier) {
        if (amplifier != null) {
            amplifier.stop();
        }
        amplifier = newAmplifier;
        if (newAmplifier != null) {
            newAmplifier.start(this);
        }
    }

    public IEcgAmplifier getEcgAmplifier() {
        return amplifier;
    }

    /** Hands one block of the amplifier to all listeners. */
    @Override
    public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        if (channel.getDataType() == EDataType.WAVEDATA) {
            // Only wave blocks carry the signal ids the configuration is derived from; numeric and
            // quality blocks pass straight through.
            updateLeadConfiguration(ELeadConfiguration.fromSignals(samples.getMetaData().getSignalIds()));
        }
        deliver(visualisationListeners, channel, samples);
        deliver(storageListeners, channel, samples);
    }

    private static void deliver(Set<ISampleDataListener> listeners, ChannelMetaData channel, ISampleList2D samples) {
        for (ISampleDataListener listener : listeners) {
            try {
                listener.sampleDataAdded(channel, samples);
            } catch (RuntimeException ex) {
                // A failing listener is logged and skipped, so later listeners, including storage,
                // still get the block.
                LOG.error("Listener {} failed on {}", listener, channel, ex);
            }
        }
    }

    private void updateLeadConfiguration(ELeadConfiguration configuration) {
        // Repeated blocks with the same leads return here, so the FX thread is posted to only on a
        // change.
        if (configuration == streamedLeadConfiguration) {
            return;
        }
        streamedLeadConfiguration = configuration;
        if (Platform.isFxApplicationThread()) {
            leadConfiguration.set(configuration);
            return;
        }
        try {
            // The posted task reads the latest streamed value, so if several changes queue up the
            // property ends at the newest.
            Platform.runLater(() -> leadConfiguration.set(streamedLeadConfiguration));
        } catch (IllegalStateException toolkitNotRunning) {
            // Without a running JavaFX toolkit runLater throws, and the property is set on the
            // calling thread instead.
            leadConfiguration.set(configuration);
        }
    }

    /**
     * The lead configuration of the streamed wave data; UNDEFINED before the first block. Set on the JavaFX thread,
     * it asks the amplifier for the leads of that configuration.
     */
    public ObjectProperty<ELeadConfiguration> fxLeadConfigurationProperty() {
        return leadConfiguration;
    }

    /** The powerline filter recordings are made with; the start sets it from the settings. */
    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    /** Live views: they get each block before the storage listeners. Adding twice has no effect. */
    public void addVisualisationListener(ISampleDataListener listener) {
        visualisationListeners.add(listener);
    }

    public void removeVisualisationListener(ISampleDataListener listener) {
        visualisationListeners.remove(listener);
    }

    /** Recorders. Adding twice has no effect. */
    public void addStorageListener(ISampleDataListener listener) {
        storageListeners.add(listener);
    }

    public void removeStorageListener(ISampleDataListener listener) {
        storageListeners.remove(listener);
    }

    public IBikeDevice getBikeDevice() {
        return bikeDevice;
    }

    public void setBikeDevice(IBikeDevice bikeDevice) {
        this.bikeDevice = bikeDevice;
    }

    public ITreadmillDevice getTreadmillDevice() {
        return treadmillDevice;
    }

    public void setTreadmillDevice(ITreadmillDevice treadmillDevice) {
        this.treadmillDevice = treadmillDevice;
    }

    public INibpDevice getNibpDevice() {
        return nibpDevice;
    }

    public void setNibpDevice(INibpDevice nibpDevice) {
        this.nibpDevice = nibpDevice;
    }

    /** A pulse oximeter, or null: none is joined, so the SpO2 is entered by hand. */
    public IDevice getSpo2Device() {
        // Always null, so callers must handle a missing pulse oximeter.
        return null;
    }
}
