/*
 * Checks the IEC test wiring in one test under a temporary data folder. Settings saved to XML are
 * read by IecTestWiring.register and later by IecTestView. A CsvEcgAmplifier in DataDevices plays
 * a CSV file that an MECGClient requests over TCP on MecgPlayer.PORT. A storage listener records
 * the sampling frequency of each wave block. The finally block removes the amplifier, the listener
 * and the system property, since all three are global.
 */
package ch.schiller.workstation.iectest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.recording.iectest.common.MECGClient;
import ch.schiller.recording.iectest.cse.ECSEDataset;
import ch.schiller.services.DataFolder;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.CsvEcgAmplifier;
import ch.schiller.stubs.ecg.EcgCsv;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.stubs.mecg.MecgPlayer;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.iectest.IecTestWiring.IecTestSettings;
import ch.schiller.workstation.Station;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IEC tests as the start joins them: the MECG player stand-in on the amplifier stand-in, and the screen whose
 * services take the settings (the tests themselves are tested in 004_iectest).
 */
class IecTestWiringTest {

    /**
     * A fresh temporary folder from JUnit. It becomes the data folder through the system property,
     * so the settings and the mecg folder resolve below it.
     */
    @TempDir
    Path data;

    @Test
    void startServesTheMecgStandInAndTheScreenRunsTheTestsWithTheSettings() throws Exception {
        System.setProperty(DataFolder.PROPERTY, data.toString());
        // Collects the rate of each wave block. The list is written by the listener and read by
        // the test thread.
        List<Double> rates = new CopyOnWriteArrayList<>();
        ISampleDataListener listener = (channel, samples) -> {
            if (channel.getDataType() == EDataType.WAVEDATA) {
                rates.add(samples.getMetaData().getSamplingFrequency().getHertz());
            }
        };
        try {
            // The settings are saved before register and before the view is built, because both
            // read them from the settings folder.
            IecTestSettings settings = new IecTestSettings();
            settings.mecgHost = "127.0.0.1";
            settings.amplifierType = EAmplifierType.AC;
            settings.powerlineFilter = EPowerlineFilter.HZ_50;
            settings.exportFolder = "out";
            XMLSettingsService store = new XMLSettingsService(DataFolder.settings());
            store.save(IecTestSettings.NAME, settings);
            DataDevices.getInstance().addStorageListener(listener);
            DataDevices.getInstance().setEcgAmplifier(new CsvEcgAmplifier(null));
            IecTestWiring.register();
            // Two seconds of 250 Hz ECG at 60/min are written under the name of the CAL20000
            // dataset started below. The writer fails unless the mecg folder already exists.
            try (Writer out = Files.newBufferedWriter(data.resolve("mecg/CAL20000.csv"))) {
                EcgCsv.write(out, 250, SyntheticEcg.LEADS, SyntheticEcg.generate(250, 2, 60));
            }
            try (TcpClientDeviceConnection connection = new TcpClientDeviceConnection("127.0.0.1", MecgPlayer.PORT, true);
                    MECGClient mecg = new MECGClient(connection)) {
                mecg.startPlay(ECTSNormData.CAL20000);
                Thread.sleep(300);
                // After a short wait, the latest wave block must have the 250 Hz of the CSV file.
                assertEquals(250.0, rates.get(rates.size() - 1), "the amplifier plays the waveform");
                // PCTH001 has no CSV file in the mecg folder, so starting it fails with an
                // IOException.
                assertThrows(IOException.class, () -> mecg.startPlay(ECSEDataset.PCTH001), "no such waveform file");
                mecg.stopPlay();
            }

            // The view reads the same settings store, falling back to new IecTestSettings if none
            // is saved.
            IecTestView view = onFx(() -> new IecTestView(new Navigator(),
                    new XMLSettingsProperty<>(store, IecTestSettings.NAME, IecTestSettings.class, IecTestSettings::new)));
            assertEquals("127.0.0.1", view.cts.hostProperty().get());
            assertEquals("127.0.0.1", view.cse.hostProperty().get());
            assertEquals(EAmplifierType.AC, view.cts.amplyfierTypeProperty().get());
            assertEquals(EAmplifierType.AC, view.single.amplifierTypeProperty().get());
            assertEquals(EPowerlineFilter.HZ_50, view.cse.powerlineFilterProperty().get());
            assertEquals(List.of(ECTSNormData.values()), view.cts.getCTSNormData());
            assertEquals(List.of(ECSEDataset.values()), view.cse.getCSENormData());
            // The export folder "out" is resolved against the data folder.
            assertEquals(data.resolve("out"), view.ctsSema3.exportPathProperty().get());
            assertTrue(view.getActions().get(0).isDisabled(), "nothing to cancel");
        } finally {
            DataDevices.getInstance().setEcgAmplifier(null);
            DataDevices.getInstance().removeStorageListener(listener);
            System.clearProperty(DataFolder.PROPERTY);
        }
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // Starts the FX toolkit here, because this class has no setup method, then runs the call
        // on the FX thread with a limit of 10.
        Station.startFx();
        return Station.fx(call, 10);
    }
}
