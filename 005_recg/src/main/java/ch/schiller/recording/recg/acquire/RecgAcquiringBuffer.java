package ch.schiller.recording.recg.acquire;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.RingBufferSampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

/**
 * Buffer for saving the live data of a resting ECG recording.
 */
public final class RecgAcquiringBuffer implements ISampleDataListener {

    /**
     * Recording length of the resting ECG, in milliseconds (={@value}).
     */
    public static final int RECG_RECORDING_LENGTH = 10_000;

    /**
     * StampedLock is not reentrant, so code that holds it must not call another method of this
     * class that locks again.
     */
    private final StampedLock bufferLock = new StampedLock();

    /**
     * Ring buffer for recording live data.
     */
    private RingBufferSampleList2D restingEcgData;

    /**
     * Number of samples read without any invalid values.
     */
    private int validSamples;

    private final Duration recordingLength;

    /**
     * Creates new instance with 10s recording length.
     */
    public RecgAcquiringBuffer() {
        this.recordingLength = Duration.ofMillis(RECG_RECORDING_LENGTH);
    }

    /**
     * Creates new instance with given recording length.
     * @param recordingLength requested length
     */
    public RecgAcquiringBuffer(final Duration recordingLength) {
        this.recordingLength = recordingLength;
    }

    /**
     * Listens to wave data and updates the ring buffer. Remembers the number of samples valid for <strong>all</strong> signals in this batch.
     *
     * @param channel  data source
     * @param samples  samples to add to buffer
     */
    @Override
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D samples) {
        if (channel.getDataType() == EDataType.WAVEDATA) {
            // Only wave data is buffered; other data types leave the buffer and the valid count
            // untouched.
            addDataToRingBuffer(samples);
        } else if (channel.getDataType() == EDataType.QUALITY) {
        }
    }

    /**
     * Adds the given samples to the ring buffer, which holds the stored recording length.
     * Clears the buffer first if the source meta data has changed (e.g. due to another signal appearing in the stream).
     *
     * @param samples new samples to add to buffer
     */
    public void addDataToRingBuffer(final ISampleList2D samples) {
        final long writeLock = bufferLock.writeLock();
        try {
            // A new ring buffer is created on the first batch or whenever the meta data changes,
            // which drops everything recorded before. Its capacity covers recordingLength; for 10
            // s at 500 Hz that is 5000 samples.
            if (restingEcgData == null || !Objects.equals(restingEcgData.getMetaData(), samples.getMetaData())) {
                restingEcgData = new RingBufferSampleList2D(
                        samples.getMetaData(),
                        (int) samples.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(recordingLength.toMillis()));
                validSamples = 0;
            }

            restingEcgData.add(samples);
            // One invalid value anywhere in a batch resets the count to 0, so validSamples counts
            // samples since the last batch that had an invalid value.
            validSamples = samples.areAllSamplesValid() ? validSamples + samples.getSampleCount() : 0;
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Clears the current recording and starts over.
     */
    public void resetBuffer() {
        final long writeLock = bufferLock.writeLock();
        try {
            // Clearing keeps the existing meta data and capacity; before the first batch there is
            // nothing to reset.
            if (restingEcgData != null) {
                restingEcgData.clear();
                validSamples = 0;
            }
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * @return copy of the data of the current buffer that is ready for analysis
     */
    public IImmutableSampleList2D getSamples() {
        // Only the clone is taken under the read lock. It is private to this call, so it is
        // wrapped below without a second copy. Before the first batch this returns null.
        final IMutableSampleList2D data = executeWithReadLock(() -> restingEcgData != null
                ? restingEcgData.cloneBufferNormalized()
                : null);
        return data != null
                ? ImmutableSampleList2D.createWithoutClone(data)
                : null;
    }

    public boolean hasInvalidSamples() {
        // With no data yet, this reports no invalid samples.
        return executeWithReadLock(() -> (restingEcgData != null && (restingEcgData.getSampleCount() > validSamples)));
    }

    public int getValidSampleCount() {
        return executeWithReadLock(() -> validSamples);
    }

    public int getSampleCount() {
        return executeWithReadLock(() -> (restingEcgData == null ? 0 : restingEcgData.getSampleCount()));
    }

    /**
     * The last sample that was received for this signal tells
     * if a given lead is off (i.e. leads are disconnected, leading to an invalid signal).
     *
     * @return signals whose last sample is invalid
     */
    public Set<ISignal> getLeadOffSignals() {
        return executeWithReadLock(() -> getLeadOffSignalsLocked());
    }

    /**
     * Must run with bufferLock held; it reads restingEcgData and does not lock itself.
     */
    private Set<ISignal> getLeadOffSignalsLocked() {
        if (restingEcgData == null || restingEcgData.getSampleCount() == 0) {
            return Collections.emptySet();
        }

        final Set<ISignal> leadOffSignals = new HashSet<>();
        // Only the newest sample of each signal decides whether that lead counts as off.
        final int lastSampleIdx = restingEcgData.getSampleCount() - 1;
        for (int signalIdx = 0; signalIdx < restingEcgData.getSignalCount(); signalIdx++) {
            if (!restingEcgData.isSampleValid(lastSampleIdx, signalIdx)) {
                leadOffSignals.add(restingEcgData.getMetaData().getSignal(signalIdx));
            }
        }
        return leadOffSignals;
    }

    /**
     * @return number of samples in the ring buffer for requested waveform length (as opposed to {@link #getSampleCount()}, which returns current size)
     */
    public int getSampleCountForRecording() {
        return executeWithReadLock(() -> (restingEcgData == null ? (int) recordingLength.toMillis() : restingEcgData.getRingBufferSize()));
    }

    /**
     * The supplier runs while the read lock is held and must not take bufferLock again.
     */
    private <T> T executeWithReadLock(final Supplier<T> callable) {
        final long readLock = bufferLock.readLock();
        try {
            return callable.get();
        } finally {
            bufferLock.unlock(readLock);
        }
    }

}
