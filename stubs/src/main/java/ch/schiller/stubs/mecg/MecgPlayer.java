/*
 * Stand-in for the MECG test-signal player (the generator that feeds test ECGs into the amplifier
 * for the IEC tests): a TCP server on this machine that, told to play a waveform, makes the amplifier
 * stand-in (CsvEcgAmplifier) play that waveform's CSV file.
 */
package ch.schiller.stubs.mecg;

import ch.schiller.stubs.ecg.CsvEcgAmplifier;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on port {@value #PORT} of the setting's host and serves one client after the other. Each
 * line a client sends is a command, answered with {@code OK} or {@code ERROR <reason>}:
 * {@code PLAY <waveform>} plays {@code <waveform>.csv} of the waveform folder (looping, as the amplifier
 * stand-in does) and {@code STOP} goes back to the file played while idle.
 */
public final class MecgPlayer implements Closeable {

    /** The port the IEC tests connect to. */
    public static final int PORT = 60991;
    private static final Logger LOG = LoggerFactory.getLogger(MecgPlayer.class);

    private final ServerSocket server;
    private final Path waveformFolder;
    private final CsvEcgAmplifier amplifier;
    private final Path idleFile;

    /**
     * Starts listening.
     *
     * @param waveformFolder the folder of the waveform files
     * @param idleFile what the amplifier plays after STOP (null: its demo ECG)
     */
    public MecgPlayer(String host, Path waveformFolder, CsvEcgAmplifier amplifier, @Nullable Path idleFile) throws IOException {
        this.server = new ServerSocket(PORT, 5, InetAddress.getByName(host));
        this.waveformFolder = waveformFolder;
        this.amplifier = amplifier;
        this.idleFile = idleFile;
        Thread thread = new Thread(this::serve, "MECG player stand-in");
        thread.setDaemon(true);
        thread.start();
        LOG.info("MECG player stand-in listens on {}:{}, waveforms in {}", host, PORT, waveformFolder);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII);
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    out.write(answer(line.trim()) + "\n");
                    out.flush();
                }
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    LOG.warn("MECG player stand-in: connection failed", ex);
                }
            }
        }
    }

    /** Carries out one command and returns the answer. */
    String answer(String command) {
        try {
            if (command.equals("STOP")) {
                amplifier.play(idleFile);
                return "OK";
            }
            if (command.startsWith("PLAY ") && command.substring(5).matches("[A-Za-z0-9_]+")) {
                Path file = waveformFolder.resolve(command.substring(5) + ".csv");
                if (!Files.isRegularFile(file)) {
                    return "ERROR no waveform file " + file;
                }
                amplifier.play(file);
                return "OK";
            }
            return "ERROR unknown command " + command;
        } catch (IOException | RuntimeException ex) {
            return ("ERROR " + ex.getMessage()).replace('\n', ' ');
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
