package ch.schiller.stubs.ecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.lqm.ELqmSignal;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.services.datamanager.DataDevices;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvEcgAmplifierTest {

    @Test
    void csvPlayedThroughDataDevicesReachesListener(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("ecg.csv");
        try (Writer out = Files.newBufferedWriter(csv)) {
            // only I and II of the limb leads: the others are derived
            int[][] ecg = SyntheticEcg.generate(250, 4, 120);
            String[] names = {"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"};
            EcgCsv.write(out, 250, names, new int[][] {ecg[0], ecg[1], ecg[6], ecg[7], ecg[8], ecg[9], ecg[10], ecg[11]});
        }
        List<ISampleList2D> wave = new CopyOnWriteArrayList<>();
        List<ISampleList2D> numeric = new CopyOnWriteArrayList<>();
        List<ISampleList2D> quality = new CopyOnWriteArrayList<>();
        ISampleDataListener listener = (channel, samples) -> (channel.getDataType() == EDataType.WAVEDATA ? wave
                : channel.getDataType() == EDataType.NUMERIC ? numeric : quality).add(samples);
        DataDevices devices = DataDevices.getInstance();
        devices.addStorageListener(listener);
        CsvEcgAmplifier amplifier = new CsvEcgAmplifier(csv);
        devices.setEcgAmplifier(amplifier);
        Thread.sleep(2600);
        int beforeSwitch = wave.size();
        amplifier.play(csv);
        Thread.sleep(200);
        devices.setEcgAmplifier(null);
        devices.removeStorageListener(listener);

        assertEquals(ELeadConfiguration.Standard12.getSignals(), wave.get(0).getMetaData().getSignalIds());
        assertEquals(250, wave.get(0).getMetaData().getSamplingFrequency().getHertz());
        assertEquals(ELeadConfiguration.Standard12, devices.fxLeadConfigurationProperty().get());
        int samples = 0;
        int triggers = 0;
        // a switch restarts the play position: blocks of normal size, not all samples since the start
        List<ISampleList2D> afterSwitch = wave.subList(beforeSwitch, wave.size());
        assertTrue(!afterSwitch.isEmpty() && afterSwitch.stream().allMatch(b -> b.getSampleCount() < 50));
        for (ISampleList2D block : wave.subList(0, beforeSwitch)) {
            for (int n = 0; n < block.getSampleCount(); n++, samples++) {
                triggers += block.isMarkerSet(n, EMarker.QRS_TRIGGER) ? 1 : 0;
            }
        }
        assertTrue(samples >= 550 && samples <= 700, samples + " samples");
        assertEquals(samples / 125.0, triggers, 1.5);
        ISampleList2D hr = numeric.get(numeric.size() - 1);
        assertTrue(hr.isSampleValid(0, 0));
        assertEquals(120, hr.getValue(0, hr.getMetaData().getSignalIdx(ENumericSignal.HR)));
        ISampleList2D lastQuality = quality.get(quality.size() - 1);
        assertEquals(ELqmSignal.CONTACT_OK, lastQuality.getValue(0, lastQuality.getMetaData().getSignalIdx(ELqmSignal.ELECTRODE_LA)));
        assertFalse(lastQuality.getMetaData().containsSignal(ELqmSignal.ELECTRODE_C4R));
    }
}
