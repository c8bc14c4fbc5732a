/*
 * Sends text commands to the player over a device connection and blocks for one reply line per
 * command. The constructor takes both streams from the connection, and they stay open until close.
 * startPlay and stopPlay turn every refusal or lost connection into an IOException.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Drives an MECG test-signal player (a multichannel ECG generator that feeds the amplifier) over a
 * device connection. It speaks in lines of ASCII text: {@code PLAY <waveform>} makes the player play the
 * named waveform (the constant's name, for example {@code CAL20000} or {@code PCTH001}) until
 * {@code STOP}. The player answers each line with {@code OK} or {@code ERROR <reason>}.
 */
public final class MECGClient implements AutoCloseable {

    private final BufferedReader in;
    private final Writer out;

    public MECGClient(IDeviceConnection connection) throws IOException {
        this.in = new BufferedReader(new InputStreamReader(connection.openInputStream(), StandardCharsets.US_ASCII));
        this.out = new OutputStreamWriter(connection.openOutputStream(), StandardCharsets.US_ASCII);
    }

    /** Starts playing the waveform; fails when the player refuses it (for example, it has no such waveform). */
    public void startPlay(Enum<?> waveform) throws IOException {
        send("PLAY " + waveform.name());
    }

    /** Stops playing. */
    public void stopPlay() throws IOException {
        send("STOP");
    }

    private void send(String command) throws IOException {
        out.write(command + "\n");
        // Flushing before reading makes the command leave the writer's buffer; without it,
        // readLine would wait for the answer to a command never sent.
        out.flush();
        String answer = in.readLine();
        if (answer == null) {
            throw new IOException("The MECG player closed the connection");
        }
        // Any other answer fails. ERROR unknown waveform is reported as unknown waveform, while an
        // answer that does not start with ERROR is reported whole.
        if (!answer.equals("OK")) {
            throw new IOException("The MECG player refused " + command + ": " + answer.replaceFirst("^ERROR ?", ""));
        }
    }

    /** Closes the streams, and so the connection. */
    @Override
    public void close() throws IOException {
        // The finally block closes the input even when closing the output throws.
        try {
            out.close();
        } finally {
            in.close();
        }
    }
}
