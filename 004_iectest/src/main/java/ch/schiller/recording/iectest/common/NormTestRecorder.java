/*
 * Gives test recorders two steps. acquireSampleData listens to the amplifier data until enough
 * valid samples have arrived. measureEcg runs the resting ECG measurement on those samples and
 * passes the raw, filtered and averaged samples and the measurements to fillResults. Progress
 * texts go to the message callback given at construction.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.recording.recg.acquire.RecgAcquiringBuffer;
import ch.schiller.recording.recg.analyze.worker.MeasureETMWorker;
import ch.schiller.services.datamanager.DataDevices;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Records a test waveform from the ECG amplifier (through {@link DataDevices}) and measures it like a
 * resting ECG: 10 s of valid samples, measured with the powerline filter, without interpretation.
 *
 * @param <T> the result, which holds the reference values and gets the measured ones
 */
public abstract class NormTestRecorder<T extends NormRecordingResult<?>> {

    /** How long to wait for the 10 s of valid samples, as a multiple of the recording length. */
    private static final int TIMEOUT_FACTOR = 3;
    private static final long POLL_MS = 250;

    /**
     * Receives progress texts on the thread that runs acquireSampleData.
     */
    private final Consumer<String> messageCallback;
    private final EPowerlineFilter powerlineFilter;

    protected NormTestRecorder(Consumer<String> messageCallback, EPowerlineFilter powerlineFilter) {
        this.messageCallback = messageCallback;
        this.powerlineFilter = powerlineFilter;
    }

    public EPowerlineFilter getPowerlineFilter() {
        return powerlineFilter;
    }

    /** Records the waveform and returns its result with the measured values. */
    public abstract T record() throws InterruptedException, IOException;

    /** Fills the result with the recorded, filtered and averaged ECG and the measurements. */
    protected abstract void fillResults(T resultModel, IImmutableSampleList2D rawSampleData, IImmutableSampleList2D filteredSampleData,
            IImmutableSampleList2D averageSampleData, IImmutableMeasurementSet etmMeasurements);

    protected void updateMessage(String message) {
        messageCallback.accept(message);
    }

    /**
     * Collects the amplifier's ECG from now on until it holds 10 s without an invalid sample.
     *
     * @throws IOException when that takes more than three times as long (no amplifier, or leads off)
     */
    protected IImmutableSampleList2D acquireSampleData() throws InterruptedException, IOException {
        RecgAcquiringBuffer buffer = new RecgAcquiringBuffer();
        DataDevices devices = DataDevices.getInstance();
        // The buffer is registered before the wait so data reaches it during the wait; the finally
        // block removes it on every exit, including timeout and interrupt.
        devices.addStorageListener(buffer);
        try {
            // Multiplying before dividing keeps the count exact. With a length of 10 000 ms, this
            // gives 3 × 10 000 / 250 = 120 polls, so at most 30 s.
            long polls = TIMEOUT_FACTOR * RecgAcquiringBuffer.RECG_RECORDING_LENGTH / POLL_MS;
            while (buffer.getValidSampleCount() < buffer.getSampleCountForRecording()) {
                // The check comes before the decrement, so exactly that many sleeps pass before
                // the failure.
                if (polls-- == 0) {
                    throw new IOException(I18N.translate(NormTestRecorder.class, "NormTestRecorder.NoData"));
                }
                // The count is multiplied by 100 before the integer division, so 1250 of 5000
                // valid samples gives 25, not 0.
                updateMessage(I18N.translate(NormTestRecorder.class, "NormTestRecorder.Acquiring",
                        100 * buffer.getValidSampleCount() / buffer.getSampleCountForRecording()));
                Thread.sleep(POLL_MS);
            }
            return buffer.getSamples();
        } finally {
            devices.removeStorageListener(buffer);
        }
    }

    /** Measures the samples with the powerline filter and fills the result with {@link #fillResults}. */
    protected void measureEcg(IImmutableSampleList2D rawSampleData, T resultModel) {
        Worker worker = new Worker(rawSampleData, powerlineFilter);
        // The measurement must run first, because the filtered samples, averaged samples and
        // measurements read below come from it.
        worker.doETMMeasuring();
        fillResults(resultModel, rawSampleData, worker.filtered(), worker.getMeasuredSampleData(), worker.getMeasuredMeasurements());
    }

    /** The resting ECG measurement, which also hands out the filtered samples it measured. */
    private static final class Worker extends MeasureETMWorker {

        Worker(IImmutableSampleList2D rawSampleData, EPowerlineFilter powerlineFilter) {
            super(rawSampleData, powerlineFilter, false);
        }

        IImmutableSampleList2D filtered() {
            // A read-only clone, to match the immutable sample lists that results store.
            return filterDataForETM().cloneReadOnly();
        }
    }
}
