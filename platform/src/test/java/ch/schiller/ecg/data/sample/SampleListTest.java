package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SampleListTest {

    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), List.of(EECGSignal.ECG_I, EECGSignal.ECG_II));

    /** Sample s holds 10 * s in lead I and -s in lead II. */
    private static MutableSampleArray2D samples(int from, int count) {
        // A filled array already has count samples, and set overwrites value and state byte per
        // sample and column.
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(META, count);
        for (int idx = 0; idx < count; idx++) {
            samples.set(idx, 0, 10 * (from + idx), (byte) 0);
            samples.set(idx, 1, -(from + idx), (byte) 0);
        }
        return samples;
    }

    @Test
    void ringBufferKeepsNewestAndNormalizesOldestFirst() {
        // The capacity of 4 keeps only the newest samples. After adding samples 0 to 5, it holds 2
        // to 5, so column 0 of the oldest reads 20 and column 1 of the newest reads -5.
        RingBufferSampleList2D ring = new RingBufferSampleList2D(META, 4);
        ring.add(samples(0, 3));
        ring.add(samples(3, 3));
        assertEquals(4, ring.getSampleCount());
        assertEquals(20, ring.getValue(0, 0));
        assertEquals(-5, ring.getValue(3, 1));
        // The normalized clone is a snapshot ordered oldest first. Adding samples 6 to 15
        // afterwards moves the ring on to 12 to 15, so ring index 0 reads 120 while the clone
        // still reads 20 to 50.
        IMutableSampleList2D normalized = ring.cloneBufferNormalized();
        ring.add(samples(6, 10));
        assertEquals(List.of(20, 30, 40, 50), List.of(normalized.getValue(0, 0), normalized.getValue(1, 0),
                normalized.getValue(2, 0), normalized.getValue(3, 0)));
        assertEquals(120, ring.getValue(0, 0));
        ring.clear();
        assertEquals(0, ring.getSampleCount());
    }

    @Test
    void viewsReadThroughWithOffsets() {
        MutableSampleArray2D source = samples(0, 10);
        // The view starts at source sample 4 and spans 3 samples. View index 0 reads source 4
        // (40), and lead II at view index 2 reads source 6 (-6). get(1, 2) starts at view index 1,
        // which is source 5, giving -5.
        SampleList2DView view = new SampleList2DView(source, 4, 3);
        assertEquals(40, view.getValue(0, 0));
        ISampleList lead = view.getSampleList(EECGSignal.ECG_II);
        assertEquals(-6, lead.getValue(2));
        assertEquals(-5, lead.get(1, 2).getValue(0));
        // The view reads through to the source, so writing 99 shows up in the view; the read-only
        // clone is a copy and keeps 40.
        IImmutableSampleList2D copy = view.cloneReadOnly();
        source.setValue(4, 0, 99);
        assertEquals(99, view.getValue(0, 0));
        assertEquals(40, copy.getValue(0, 0));
        // Index 3 is outside the view's 3 samples, and V1 is not one of its leads.
        assertThrows(IndexOutOfBoundsException.class, () -> view.getValue(3, 0));
        assertThrows(IllegalArgumentException.class, () -> view.getSampleList(EECGSignal.ECG_V1));
    }

    @Test
    void minusAVRIsReadInvertedFromAVR() {
        SignalMetaData2D withAVR = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), List.<ISignal>of(EECGSignal.ECG_I, EECGSignal.ECG_aVR));
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(withAVR, 3);
        samples.setValue(1, 1, 250);
        // -aVR is not stored; it is read from aVR with the sign flipped, so 250 reads as -250, and
        // its metadata still names -aVR. Without an aVR column, asking for -aVR throws.
        ISampleList minusAVR = samples.getSampleList(EECGSignal.ECG_NaVR);
        assertEquals(EECGSignal.ECG_NaVR, minusAVR.getSignalMetaData().getSignal());
        assertEquals(-250, minusAVR.get(1, 2).getValue(0));
        assertThrows(IllegalArgumentException.class, () -> samples(0, 1).getSampleList(EECGSignal.ECG_NaVR));
    }

    @Test
    void addMatchesColumnsBySignal() {
        SignalMetaData2D swapped = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), List.<ISignal>of(EECGSignal.ECG_II, EECGSignal.ECG_V1));
        // The target's columns are II and V1. add takes one sample starting at source index 1
        // (sample 3) and places lead II's -3 in column 0 by matching signals. V1 has no source
        // column and stays invalid.
        MutableSampleArray2D target = MutableSampleArray2D.createEmptyArray(swapped, 1);
        target.add(samples(2, 2), 1, 1);
        assertEquals(-3, target.getValue(0, 0));
        assertFalse(target.isSampleValid(0, 1));
    }

    @Test
    void markerBits() {
        // Markers combine as a bit mask; the two markers set on sample 3 together give 0x41.
        assertEquals(0x30, EMarker.toBitMask(EnumSet.of(EMarker.QRS_ONSET, EMarker.QRS_OFFSET)));
        MutableSampleArray2D samples = samples(0, 5);
        samples.setMarker(3, EMarker.QRS_TRIGGER);
        samples.setMarker(3, EMarker.T_OFFSET);
        assertTrue(samples.isMarkerSet(3, EMarker.T_OFFSET));
        assertEquals(0x41, samples.getMarkerValue(3));
        // findMarker searches from the given index onward and returns -1 when nothing follows;
        // from 4, the marker at 3 is not found.
        assertEquals(3, samples.findMarker(EMarker.QRS_TRIGGER, 1));
        assertEquals(-1, samples.findMarker(EMarker.QRS_TRIGGER, 4));
        assertTrue(EMarker.matchAnyOf(EMarker.P_ONSET, EMarker.T_OFFSET).test(0x41));
        assertFalse(EMarker.matchNone().test(0x41));
    }

    @Test
    void stateBitsDecideValidityAndSimulation() {
        MutableSampleArray2D samples = samples(0, 3);
        // The test expects state 0x80 to leave a sample valid while setting the simulation flag,
        // InvalidData to make it invalid, and 0x40 to count as OK. fillStates then clears all
        // three samples.
        samples.setState(0, 0, (byte) 0x80);
        samples.setState(1, 1, (byte) ESampleState.InvalidData.getStateId());
        samples.setState(2, 1, (byte) 0x40);
        assertTrue(samples.isSampleValid(0, 0));
        assertTrue(SampleListUtils.isSimulationFlagSet(samples.getSampleList(EECGSignal.ECG_I), 0));
        assertFalse(samples.isSampleValid(1, 1));
        assertTrue(Sample.isStateOK((byte) 0x40));
        assertFalse(samples.areAllSamplesValid());
        samples.fillStates(0, 3, (byte) 0);
        assertTrue(samples.areAllSamplesValid());
    }
}
