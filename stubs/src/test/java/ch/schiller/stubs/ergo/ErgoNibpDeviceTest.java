package ch.schiller.stubs.ergo;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.UnsupportedBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.UnsupportedTreadmillDevice;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.services.datamanager.DataDevices;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ErgoNibpDeviceTest {

    private final DataDevices devices = DataDevices.getInstance();
    private final ErgoNibpDevice nibp = new ErgoNibpDevice(devices, Duration.ofMillis(50));

    @AfterEach
    void detach() {
        devices.setBikeDevice(null);
        devices.setTreadmillDevice(null);
    }

    private void heartRate(int bpm) {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED, EPowerlineFilter.OFF, Resolution.ONE,
                SamplingFrequency.of(1), List.of(ENumericSignal.HR));
        MutableSampleArray2D hr = MutableSampleArray2D.createFilledArray(meta, 1);
        hr.setValue(0, 0, bpm);
        nibp.sampleDataAdded(new ChannelMetaData("hr", EDataType.NUMERIC, meta, 1), ImmutableSampleList2D.createWithoutClone(hr));
    }

    private NIBPEvent measure() throws Exception {
        CompletableFuture<NIBPEvent> result = new CompletableFuture<>();
        nibp.measureNIBP(result::complete);
        return result.get(2, TimeUnit.SECONDS);
    }

    @Test
    void readingRisesWithBikeLoadAndHeartRate() throws Exception {
        UnsupportedBikeDevice bike = new UnsupportedBikeDevice();
        devices.setBikeDevice(bike);
        bike.start();
        heartRate(70);
        NIBPEvent rest = measure();
        assertEquals(EEventType.DEVICE_NIBP, rest.getEventType());
        assertEquals(0, rest.getTimestamp());
        assertEquals(118, rest.getSystolic());
        assertEquals(80, rest.getDiastolic());
        assertEquals(93, rest.getMean());
        assertEquals(70, rest.getHeartrate());
        bike.setLoad(new LoadValue(150, ELoadUnit.WATT));
        heartRate(140);
        NIBPEvent work = measure();
        assertEquals(118 + 42 + 14, work.getSystolic());
        assertEquals(80 - 5 + 7, work.getDiastolic());
        assertEquals(140, work.getHeartrate());
    }

    @Test
    void treadmillEffortComesFromSpeedAndGrade() throws Exception {
        UnsupportedTreadmillDevice treadmill = new UnsupportedTreadmillDevice();
        devices.setTreadmillDevice(treadmill);
        treadmill.setSpeed(new LoadValue(6, ELoadUnit.KMH));
        treadmill.setElevation(new LoadValue(10, ELoadUnit.PERCENT));
        heartRate(120);
        // walking at 100 m/min on a 10 % grade: 28 ml/kg/min, 9 METs
        assertEquals(118 + 56 + 10, measure().getSystolic());
        treadmill.setSpeed(new LoadValue(10, ELoadUnit.KMH));
        treadmill.setElevation(new LoadValue(0, ELoadUnit.PERCENT));
        assertTrue(measure().getSystolic() > 118 + 56 + 10, "running costs more");
    }

    @Test
    void noPulseNoReading() throws Exception {
        heartRate(0);
        assertNull(measure());
    }
}
