package ch.schiller.ecg.device.spiroscout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.SampleListUtils;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SpiroProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpiroDataDeviceTest {

    @Test
    void profileFileGivesFlowInMlPerSecond(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("fvc.csv");
        Files.write(file, List.of("# rate=50", "0.0;1.5", "0.02;-0.25", "", "0.04 2"));
        SpiroProfile profile = SpiroProfile.read("FVC", file);
        assertEquals(50, profile.getSamplingHz());
        assertArrayEquals(new int[] {1500, -250, 2000}, profile.getFlow());
        SpiroSimulatorSetting setting = new SpiroSimulatorSetting();
        setting.setSvcFile(file.toString());
        assertArrayEquals(profile.getFlow(), setting.createDevice().getSvcProfile().getFlow());
    }

    @Test
    void simulatorStreamsTheActiveProfileToTheListeners() throws Exception {
        SpiroDataDevice hub = SpiroDataDevice.getInstance();
        hub.deviceProperty().set(null);
        assertThrows(IllegalStateException.class, hub::startStreaming);
        SimuSpiroDevice simulator = new SimuSpiroDevice();
        hub.deviceProperty().set(simulator);
        hub.activeProfileProperty().set(new SpiroProfile("steps", 100, new int[] {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 2000}, false));
        List<ISampleList2D> blocks = new CopyOnWriteArrayList<>();
        ISampleDataListener listener = (channel, samples) -> blocks.add(samples);
        hub.addVisualisationListener(listener);
        hub.startStreaming();
        Thread.sleep(450);
        hub.stopStreaming();
        hub.removeVisualisationListener(listener);
        int count = blocks.size();
        Thread.sleep(250);
        assertEquals(count, blocks.size());
        assertTrue(count >= 2);
        ISampleList2D first = blocks.get(0);
        assertEquals(10, first.getSampleCount());
        assertEquals(1000, first.getValue(0, first.getMetaData().getSignalIdx(EECGSignal.SPIRO_FLOW)));
        assertTrue(SampleListUtils.isSimulationFlagSet(first.getSampleList(EECGSignal.SPIRO_FLOW), 0));
        assertEquals(2000, blocks.get(1).getValue(0, 0));
        assertEquals(0, blocks.get(1).getValue(1, 0));
    }
}
