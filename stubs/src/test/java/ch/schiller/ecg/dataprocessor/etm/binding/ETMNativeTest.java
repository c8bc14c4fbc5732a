package ch.schiller.ecg.dataprocessor.etm.binding;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.stubs.ecg.SyntheticEcg;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ETMNativeTest {

    private static ETMNative etm(int[][] leads) {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), ELeadConfiguration.Standard12.getSignals());
        MutableSampleArray2D rhythm = MutableSampleArray2D.createFilledArray(meta, leads[0].length);
        for (int lead = 0; lead < leads.length; lead++) {
            for (int n = 0; n < leads[0].length; n++) {
                rhythm.setValue(n, lead, leads[lead][n]);
            }
        }
        ETMConfig config = new ETMConfig();
        config.setLeadConfiguration(ELeadConfiguration.Standard12);
        config.setSamplingFrequency(meta.getSamplingFrequency());
        ETMNative etm = new ETMNative(config);
        etm.setRhythmData(rhythm);
        return etm;
    }

    @Test
    void measuresRateAveragesAndIntervalsOfASyntheticEcg() {
        ETMNative etm = etm(SyntheticEcg.generate(500, 10, 75));
        etm.measureResting();

        IImmutableMeasurementSet results = etm.getGlobalResults();
        assertEquals(75, results.get(ENumericSignal.HR).getValue());
        assertEquals(800, results.get(ECalculatedSignal.ETM_RR).convert(EResolution.MILLI).getValue());
        IImmutableSampleList2D averages = etm.getAverageLeads();
        assertEquals(600, averages.getSampleCount());
        int[] markers = new int[5];
        EMarker[] order = {EMarker.P_ONSET, EMarker.P_OFFSET, EMarker.QRS_ONSET, EMarker.QRS_OFFSET, EMarker.T_OFFSET};
        for (int k = 0; k < order.length; k++) {
            markers[k] = averages.findMarker(order[k], 0);
            assertTrue(k == 0 ? markers[k] >= 0 : markers[k] > markers[k - 1], order[k] + " at " + markers[k]);
        }
        int qrs = results.get(ECalculatedSignal.QRS).convert(EResolution.MILLI).getValue();
        assertTrue(qrs > 70 && qrs < 120, "QRS " + qrs);
        int axis = results.get(ECalculatedSignal.AXIS_QRS).getValue();
        assertTrue(axis > 20 && axis < 50, "axis " + axis);
        assertEquals(0, etm.getInterpretationCodes().size());
        assertEquals(0, etm.getAdviceCodes().size());
    }

    @Test
    void flatLineThrows() {
        ETMNative etm = etm(new int[12][5000]);
        assertThrows(ETMMeasurementException.class, etm::measureResting);
        assertEquals(600, etm.getAverageSampleCount());
    }
}
