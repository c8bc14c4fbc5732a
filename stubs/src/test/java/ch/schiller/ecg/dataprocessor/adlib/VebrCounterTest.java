package ch.schiller.ecg.dataprocessor.adlib;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.EArrhythmia;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VebrCounterTest {

    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(100), List.of(EECGSignal.ECG_II));

    /** One block of wave data of the given samples with a QRS trigger at each beat. */
    private static void feed(VebrCounter counter, int samples, int... beats) {
        MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(META, samples);
        for (int beat : beats) {
            block.setMarker(beat, EMarker.QRS_TRIGGER);
        }
        counter.sampleDataAdded(new ChannelMetaData("ecg", EDataType.WAVEDATA, META, samples),
                ImmutableSampleList2D.createWithoutClone(block));
    }

    @Test
    void prematureBeatsAreCountedAndReported() {
        VebrCounter counter = new VebrCounter();
        List<ArrhythmiaEvent> events = new ArrayList<>();
        counter.arrythmiaEventProperty().addListener((obs, old, event) -> events.add(event));
        // 1 s RR at 100 Hz, then a beat 0.5 s early, another early one (couplet), a pause, a normal beat
        feed(counter, 500, 0, 100, 200, 300, 400);
        assertEquals(0, counter.vebrPerMinuteProperty().get());
        feed(counter, 500, 0, 50, 90, 250, 350);
        assertEquals(2, counter.vebrPerMinuteProperty().get());
        assertEquals(List.of(EArrhythmia.Ventricular_Extrasystole, EArrhythmia.Couplet),
                events.stream().map(ArrhythmiaEvent::getArrhythmia).toList());
        assertEquals(5500, events.get(0).getTimestamp());
        feed(counter, 6000);
        assertEquals(0, counter.vebrPerMinuteProperty().get(), "only the last minute counts");
        counter.reset();
        assertNull(counter.vebrPerMinuteProperty().get());
        assertNull(counter.arrythmiaEventProperty().get());
    }
}
