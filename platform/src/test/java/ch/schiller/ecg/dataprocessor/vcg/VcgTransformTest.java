/*
 * Checks VcgTransform.calcArvedson, which turns leads II, III, V2 and V6 into the X, Y and Z
 * signals of the standard ECG. A two-sample input is filled by hand, transformed, and each output
 * value and marker is compared with the expected lead arithmetic. A second test shows that the
 * transform can be built from an input that lacks leads, and only fails once calcArvedson runs.
 */
package ch.schiller.ecg.dataprocessor.vcg;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VcgTransformTest {

    /**
     * Builds a two-sample array at 500 Hz and one microvolt per unit whose signal order is the
     * argument order, so the second index of setValue picks the lead.
     */
    private static MutableSampleArray2D leads(EECGSignal... signals) {
        return MutableSampleArray2D.createFilledArray(new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
                EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), List.of(signals)), 2);
    }

    @Test
    void arvedsonGivesV6AvfAndMinusHalfV2() {
        MutableSampleArray2D in = leads(EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_V2, EECGSignal.ECG_V6);
        // Row n is sample n and the columns follow II, III, V2, V6. For sample 0, X = V6 = 1200, Y
        // = (II + III) / 2 = (800 + 300) / 2 = 550 and Z = -V2 / 2 = 300. For sample 1, Y = (-100
        // + 50) / 2 = -25 and Z = -400 / 2 = -200.
        int[][] values = {{800, 300, -600, 1200}, {-100, 50, 400, -20}};
        for (int n = 0; n < 2; n++) {
            for (int s = 0; s < 4; s++) {
                in.setValue(n, s, values[n][s]);
            }
        }
        // The marker on sample 1 must reappear on the same sample of the result.
        in.setMarker(1, EMarker.QRS_ONSET);

        IImmutableSampleList2D xyz = new VcgTransform(in.cloneReadOnly()).calcArvedson();

        assertEquals(List.of(EECGSignal.ECG_X_STD_ECG, EECGSignal.ECG_Y_STD_ECG, EECGSignal.ECG_Z_STD_ECG), xyz.getMetaData().getSignalIds());
        assertEquals(1200, xyz.getValue(0, 0));
        assertEquals(550, xyz.getValue(0, 1));
        assertEquals(300, xyz.getValue(0, 2));
        assertEquals(-20, xyz.getValue(1, 0));
        assertEquals(-25, xyz.getValue(1, 1));
        assertEquals(-200, xyz.getValue(1, 2));
        assertTrue(xyz.isMarkerSet(1, EMarker.QRS_ONSET));
    }

    @Test
    void missingLeadThrows() {
        // Only II and V6 are present, so III and V2 are missing, yet the constructor still accepts
        // the input.
        VcgTransform transform = new VcgTransform(leads(EECGSignal.ECG_II, EECGSignal.ECG_V6).cloneReadOnly());
        assertThrows(IllegalStateException.class, transform::calcArvedson);
    }
}
