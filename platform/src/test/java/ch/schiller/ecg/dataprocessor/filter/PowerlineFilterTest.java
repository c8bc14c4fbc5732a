/*
 * Runs the adaptive powerline filter through the resampling wrapper on a synthetic single-lead
 * signal, checking that the filter removes the mains frequency and keeps the wanted signal. The
 * amplitude helper measures one frequency by correlating the output with a cosine and a sine. A
 * second test checks that the wrapper gives back the input's sampling rate.
 */
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.powerline.OfflineAdaptivePowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PowerlineFilterTest {

    /**
     * At 500 Hz, 10 * RATE samples make 10 s of signal.
     */
    private static final int RATE = 500;

    @Test
    void notchRemoves50HzAndKeeps10Hz() {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(RATE), List.of(EECGSignal.ECG_I));
        MutableSampleArray2D input = MutableSampleArray2D.createFilledArray(meta, 10 * RATE);
        for (int n = 0; n < input.getSampleCount(); n++) {
            // The input is a 10 Hz tone of 1000 µV plus a 50 Hz tone of 500 µV, rounded to whole
            // µV.
            input.setValue(n, 0, (int) Math.round(1000 * Math.sin(2 * Math.PI * 10 * n / RATE) + 500 * Math.sin(2 * Math.PI * 50 * n / RATE)));
        }
        // The wrapper calls the factory with the metadata it hands on, so the inner filter is
        // built for that rate rather than for the caller's.
        IOfflineSignalFilter filter = new UpDownSamplingWrapperOfflineFilter(meta,
                m -> new OfflineAdaptivePowerlineFilter(m, EPowerlineFilter.HZ_50));
        // The output is sized from the filter's output metadata, which carries the powerline
        // setting checked below.
        MutableSampleArray2D output = MutableSampleArray2D.createFilledArray(filter.getOutputMetaData(), input.getSampleCount());
        filter.processOffline(input, output);

        assertEquals(EPowerlineFilter.HZ_50, output.getMetaData().getPowerlineFilter());
        // 50 Hz must drop from 500 to below 10, while 10 Hz must stay within 20 of 1000.
        assertTrue(amplitude(output, 50) < 10, "50 Hz left: " + amplitude(output, 50));
        assertEquals(1000, amplitude(output, 10), 20);
    }

    @Test
    void slowSignalIsUpsampledAndKeepsItsRate() {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(200), List.of(EECGSignal.ECG_I));
        IOfflineSignalFilter filter = new UpDownSamplingWrapperOfflineFilter(meta,
                m -> new OfflineAdaptivePowerlineFilter(m, EPowerlineFilter.HZ_60));
        // A 200 Hz input is expected to leave the wrapper at 200 Hz again.
        assertEquals(200, filter.getOutputMetaData().getSamplingFrequency().getHertz());
    }

    /** Amplitude of one frequency over the middle 8 s (edges left out). */
    private static double amplitude(MutableSampleArray2D list, double hertz) {
        // This is a single-bin Fourier sum: for a pure tone of amplitude A, the correlation
        // magnitude is about A·N/2, so 2·|sum|/N returns A. Here N = 4000 samples (8 s), holding
        // whole cycles of both 10 Hz and 50 Hz, so each tone adds almost nothing to the other's
        // bin.
        double re = 0;
        double im = 0;
        int from = RATE;
        int to = list.getSampleCount() - RATE;
        for (int n = from; n < to; n++) {
            re += list.getValue(n, 0) * Math.cos(2 * Math.PI * hertz * n / RATE);
            im += list.getValue(n, 0) * Math.sin(2 * Math.PI * hertz * n / RATE);
        }
        return 2 * Math.hypot(re, im) / (to - from);
    }
}
