package ch.schiller.stubs.mecg;

import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.stubs.ecg.CsvEcgAmplifier;
import ch.schiller.stubs.ecg.EcgCsv;
import ch.schiller.stubs.ecg.SyntheticEcg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MecgPlayerTest {

    @Test
    void playSwitchesTheAmplifierToTheWaveformAndStopBackToIdle(@TempDir Path dir) throws Exception {
        try (Writer out = Files.newBufferedWriter(dir.resolve("CAL20000.csv"))) {
            EcgCsv.write(out, 250, SyntheticEcg.LEADS, SyntheticEcg.generate(250, 2, 60));
        }
        CsvEcgAmplifier amplifier = new CsvEcgAmplifier(null);
        List<Double> rates = new CopyOnWriteArrayList<>();
        amplifier.start((channel, samples) -> {
            if (channel.getDataType() == EDataType.WAVEDATA) {
                rates.add(samples.getMetaData().getSamplingFrequency().getHertz());
            }
        });
        try (MecgPlayer player = new MecgPlayer("localhost", dir, amplifier, null);
                Socket socket = new Socket("localhost", MecgPlayer.PORT)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.println("PLAY CAL20000");
            assertEquals("OK", in.readLine());
            Thread.sleep(300);
            assertEquals(250.0, rates.get(rates.size() - 1));
            out.println("PLAY CAL99999");
            assertTrue(in.readLine().startsWith("ERROR no waveform file"));
            out.println("JUMP");
            assertTrue(in.readLine().startsWith("ERROR unknown command"));
            out.println("STOP");
            assertEquals("OK", in.readLine());
            Thread.sleep(300);
            assertEquals(500.0, rates.get(rates.size() - 1));
        } finally {
            amplifier.stop();
        }
    }
}
