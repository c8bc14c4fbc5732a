/*
 * Feeds RecgAcquiringBuffer batches of 12-lead samples through sampleDataAdded and
 * addDataToRingBuffer and checks what it keeps and counts. The buffer holds at most one recording
 * length of wave data. The valid count keeps growing until a batch contains an invalid sample.
 * Non-wave channels and reset are checked for their effect on both.
 */
package ch.schiller.recording.recg.acquire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.recording.recg.TestEcg;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The buffer keeps the last recording length of wave data and counts the samples since the last invalid one. */
class RecgAcquiringBufferTest {

    private static final SignalMetaData2D META = TestEcg.meta(TestEcg.LEADS);
    /**
     * A wave-data channel over the 500 Hz 12-lead metadata; the quality-channel test shows that
     * other channel types are not stored.
     */
    private static final ChannelMetaData WAVE = new ChannelMetaData("ecg", EDataType.WAVEDATA, META, 20);

    /**
     * A recording length of 1 s, which at 500 Hz is 500 samples.
     */
    private final RecgAcquiringBuffer buffer = new RecgAcquiringBuffer(Duration.ofSeconds(1));

    /** A batch of samples; the given lead's last sample is invalid when invalidLead is set. */
    private static MutableSampleArray2D batch(int count, ISignal invalidLead) {
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(META, count);
        if (invalidLead != null) {
            // State 1 marks a sample invalid, and only the last sample of the batch is set.
            samples.setState(count - 1, META.getSignalIds().indexOf(invalidLead), (byte) 1);
        }
        return samples;
    }

    @Test
    void validCountRestartsAfterABatchWithAnInvalidSample() {
        buffer.sampleDataAdded(WAVE, batch(100, null));
        buffer.sampleDataAdded(WAVE, batch(100, null));
        assertEquals(200, buffer.getValidSampleCount());
        assertFalse(buffer.hasInvalidSamples());
        buffer.sampleDataAdded(WAVE, batch(100, EECGSignal.ECG_V2));
        // A batch with any invalid sample resets the count to 0, even though its first 99 samples
        // are valid.
        assertEquals(0, buffer.getValidSampleCount());
        assertTrue(buffer.hasInvalidSamples());
        assertEquals(Set.of(EECGSignal.ECG_V2), buffer.getLeadOffSignals());
        buffer.sampleDataAdded(WAVE, batch(50, null));
        assertEquals(50, buffer.getValidSampleCount());
        // The lead-off set reflects only the latest batch, so it empties again once a clean batch
        // arrives.
        assertEquals(Set.of(), buffer.getLeadOffSignals());
    }

    @Test
    void keepsOnlyTheRecordingLengthOfWaveData() {
        // Before any wave data arrives the recording length is 1000 samples; it becomes 500 once
        // the 500 Hz data has arrived.
        assertEquals(1000, buffer.getSampleCountForRecording());
        for (int i = 0; i < 7; i++) {
            buffer.sampleDataAdded(WAVE, batch(200, null));
        }
        // An invalid sample on a quality channel neither resets the valid count nor adds samples.
        buffer.sampleDataAdded(new ChannelMetaData("quality", EDataType.QUALITY, META, 1), batch(1, EECGSignal.ECG_I));
        assertEquals(500, buffer.getSampleCountForRecording());
        assertEquals(500, buffer.getSampleCount());
        assertEquals(500, buffer.getSamples().getSampleCount());
        // 7 × 200 = 1400 valid samples are counted although only the last 500 are kept.
        assertEquals(1400, buffer.getValidSampleCount());
    }

    @Test
    void resetAndChangedLeadsStartOver() {
        // Before the first batch there are no samples at all: the result is null, not an empty
        // list.
        assertNull(buffer.getSamples());
        buffer.sampleDataAdded(WAVE, batch(300, null));
        buffer.resetBuffer();
        assertEquals(0, buffer.getSampleCount());
        assertEquals(0, buffer.getValidSampleCount());
        // Reset empties the data but keeps the recording length of 500.
        assertEquals(500, buffer.getSampleCountForRecording());
        buffer.sampleDataAdded(WAVE, batch(300, null));
        SignalMetaData2D threeLeads = TestEcg.meta(List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III));
        // Data with other leads replaces the buffer instead of being appended, so both counts
        // start again at the 40 new samples.
        buffer.addDataToRingBuffer(MutableSampleArray2D.createFilledArray(threeLeads, 40));
        assertEquals(40, buffer.getSampleCount());
        assertEquals(40, buffer.getValidSampleCount());
        assertEquals(threeLeads, buffer.getSamples().getMetaData());
    }
}
