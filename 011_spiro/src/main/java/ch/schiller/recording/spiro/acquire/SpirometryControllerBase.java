/*
 * Drives a live spirometry recording: starts and stops streaming from the SpiroDataDevice
 * singleton, feeds each flow block into an SPDI library object and forwards the resulting volume
 * curves to registered listeners. Each block is forwarded twice, once for normal and once for
 * inverted volume, and only to listeners asking for that direction. Environmental properties and
 * subclass hooks configure the library in resetAndInitSPDI, which must run while stopped;
 * subclasses react to each block and to the end of a recording through the abstract hooks.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.SampleListUtils;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spdi.ISPDILibrary;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.recording.spiro.SpirometryUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public abstract class SpirometryControllerBase<T extends ISPDILibrary>
        implements
        ISampleDataListener {

    /**
     * True between startRecording and stopRecording or cancelRecording; it blocks a second start
     * and any reconfiguration of the library during a recording.
     */
    private final BooleanProperty running = new SimpleBooleanProperty();
    /**
     * Updated from the data callback using the simulation flag of the first flow sample in each
     * block.
     */
    private final BooleanProperty simulationData = new SimpleBooleanProperty();
    /**
     * Changing any of these four values triggers resetAndInitSPDI; a null value means the library
     * is not given that setting.
     */
    private final ObjectProperty<Integer> relativePressure = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> temperature = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> humidity = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> altitude = new SimpleObjectProperty<>();

    /**
     * Kept in insertion order and free of duplicates by addDataListener; notifications to it are
     * posted to the JavaFX thread.
     */
    private final List<ISpirometryDataListener> dataListeners = new ArrayList<>();

    /**
     * Volume start offsets last reported by the library for normal and inverted output; a change
     * tells sampleDataAdded to resend the whole curve.
     */
    private int lastVolumeStartOffset;
    private int lastInvertedVolumeStartOffset;

    private final T spdi;

    public SpirometryControllerBase(final T spdi) {
        this.spdi = spdi;
        relativePressure.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        temperature.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        humidity.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        altitude.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
    }

    public final ObjectProperty<Integer> relativePressureProperty() {
        return relativePressure;
    }

    public final ObjectProperty<Integer> temperatureProperty() {
        return temperature;
    }

    public final ObjectProperty<Integer> humidityProperty() {
        return humidity;
    }

    public final ObjectProperty<Integer> altitudeProperty() {
        return altitude;
    }

    public final ReadOnlyBooleanProperty runningProperty() {
        return running;
    }

    public BooleanProperty simulationDataProperty() {
        return simulationData;
    }

    public void addDataListener(final ISpirometryDataListener dataListener) {
        if (!dataListeners.contains(dataListener)) {
            dataListeners.add(dataListener);
        }
    }

    public void removeDataListener(final ISpirometryDataListener dataListener) {
        dataListeners.remove(dataListener);
    }

    public final void startRecording() {
        if (running.get()) {
            return;
        }
        // Configures the library before registering for data, so no block reaches an uninitialised
        // library; running is set last because resetAndInitSPDI throws once it is true.
        resetAndInitSPDI();
        SpiroDataDevice.getInstance().addVisualisationListener(this);
        SpiroDataDevice.getInstance().startStreaming();
        running.set(true);
    }

    public final void stopRecording() {
        if (!running.get()) {
            return;
        }
        // The finally block clears running even if the device throws; the exception then
        // propagates and postProcessSPDI does not run.
        try {
            SpiroDataDevice.getInstance().stopStreaming();
            SpiroDataDevice.getInstance().removeVisualisationListener(this);
        } finally {
            running.set(false);
        }
        // Runs after running is false, so subclasses may reconfigure the library here.
        postProcessSPDI(spdi);
    }

    public final void cancelRecording() {
        if (!running.get()) {
            return;
        }
        try {
            SpiroDataDevice.getInstance().stopStreaming();
            SpiroDataDevice.getInstance().removeVisualisationListener(this);
        } finally {
            running.set(false);
        }
        // A cancelled recording is discarded through reset instead of being post-processed.
        reset();
    }

    // ---------------------------------------------------------------------------------------------

    public final void sampleDataAdded(final ChannelMetaData channel,
            final ISampleList2D newData) {

        // Blocks without a flow signal are ignored entirely.
        if (!newData.getMetaData().containsSignal(EECGSignal.SPIRO_FLOW)) {
            return;
        }

        // immediately cancel, if invalid spiro data are provided
        if (!spdi.appendFlowData(newData)) {
            // Deferred to the JavaFX thread because cancelling changes observable state and clears
            // listeners.
            Platform.runLater(this::cancelRecording);
            return;
        }

        // Sample 0 of the block's flow data decides the flag for the whole block.
        simulationData.set(SampleListUtils.isSimulationFlagSet(newData.getSampleList(EECGSignal.SPIRO_FLOW), 0));

        // Both directions are updated for every accepted block, each against its own remembered
        // offset.
        lastVolumeStartOffset = sampleDataAdded(false, lastVolumeStartOffset, newData.getSampleCount());
        lastInvertedVolumeStartOffset = sampleDataAdded(true, lastInvertedVolumeStartOffset, newData.getSampleCount());

        // Called on the data callback thread after listener updates have been posted; subclasses
        // must post UI work themselves.
        sampleDataUpdated(spdi);
    }

    /**
     * Returns the offset to remember for the next block. Example: if the remembered offset is 0
     * and the library now reports 120, the complete output is sent via setSampleData and 120 is
     * returned; if it still reports 0 and the input holds 500 samples after a 50-sample block,
     * only the output from index 450 for 50 samples is appended.
     */
    private int sampleDataAdded(final boolean inverted,
            final int lastOffset,
            final int sampleCount) {
        int offset = lastOffset;
        final int volumeStartOffset = spdi.getVolumeStartOffset(inverted);
        // a moved volume start offset requires the whole output to be sent again
        if (offset != volumeStartOffset) {
            offset = volumeStartOffset;
            fireSetSampleDataEvent(inverted, spdi.getOutputData(inverted));
        } else {
            fireAppendSampleDataEvent(inverted,
                    spdi.getOutputData(inverted, spdi.getInputData().getSampleCount() - sampleCount, sampleCount));
        }
        return offset;
    }

    private void fireSetSampleDataEvent(final boolean inverted,
            final IImmutableSampleList2D data) {
        // The data is captured now, but listeners are filtered when the task runs on the JavaFX
        // thread, so a listener added in between also receives it.
        Platform.runLater(() -> dataListeners.stream()
                .filter(l -> l.useInvertedVolume() == inverted)
                .forEach(l -> l.setSampleData(data)));
    }

    private void fireAppendSampleDataEvent(final boolean inverted,
            final IImmutableSampleList2D data) {
        Platform.runLater(() -> dataListeners.stream()
                .filter(l -> l.useInvertedVolume() == inverted)
                .forEach(l -> l.appendSampleData(data)));
    }

    // ---------------------------------------------------------------------------------------------

    protected abstract void preInitSPDI(T spdi);

    /**
     * In resetAndInitSPDI preInitSPDI runs before init and postInitSPDI after it;
     * sampleDataUpdated follows each accepted block, and postProcessSPDI follows stopRecording.
     */
    protected abstract void postInitSPDI(T spdi);

    protected abstract void sampleDataUpdated(T spdi);

    protected abstract void postProcessSPDI(T spdi);

    // ---------------------------------------------------------------------------------------------

    public void reset() {
        // Listeners are cleared on the calling thread, not through runLater.
        dataListeners.forEach(l -> l.clear());
        simulationData.set(false);

        lastVolumeStartOffset = 0;

        spdi.reset();

    }

    protected final void resetAndInitSPDI() {
        if (running.get()) {
            // Reconfiguring while streaming is refused outright.
            throw new IllegalStateException("No SPDI changes allowed while running");
        }

        // Clears previous data first, so each configuration starts from an empty library and empty
        // listeners.
        reset();

        // The cast applies to the millisecond count before the division, so a 15 s duration gives
        // 15000 / 1000 = 15 whole seconds.
        spdi.setMaxTestLength((int) SpirometryUtils.MAX_TRIAL_DURATION.toMillis() / 1000);

        if (temperature.get() != null) {
            // Multiplied by ten, so 23 is passed as 230; humidity is scaled the same way.
            spdi.setTemperature(temperature.get() * 10);
        }
        if (humidity.get() != null) {
            spdi.setHumidity(humidity.get() * 10);
        }
        if (relativePressure.get() != null) {
            spdi.setRelativePressure(relativePressure.get());
        }
        if (altitude.get() != null) {
            // Integer division, so 455 becomes 45.
            spdi.setAltitude(altitude.get() / 10);
        }

        preInitSPDI(spdi);
        // init runs only after every setting, including the subclass's own, has been applied.
        spdi.init();
        postInitSPDI(spdi);

    }

}
