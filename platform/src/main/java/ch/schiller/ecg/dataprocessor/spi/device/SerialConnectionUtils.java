/*
 * Turns a port name into an IDeviceConnection backed by the device file. createConnection resolves
 * the platform path, and on Unix it checks that the file exists and runs stty once. After that,
 * each open call creates a fresh file stream on the same path.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Opens serial ports as device files: {@code /dev/ttyS0} and the like, or {@code COM1} on Windows.
 * On Unix the line is set to raw 8N1 at the given baud rate with {@code stty}.
 */
public final class SerialConnectionUtils {

    private SerialConnectionUtils() {
    }

    public static IDeviceConnection createConnection(String portName, int baudrate) throws IOException {
        // On Windows the name gets the \\.\ device prefix unless it already starts with two
        // backslashes, so "COM1" becomes \\.\COM1. The existence check and stty run only on other
        // systems.
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        Path port = Paths.get(windows && !portName.startsWith("\\\\") ? "\\\\.\\" + portName : portName);
        if (!windows) {
            if (!Files.exists(port)) {
                throw new IOException("No serial port " + portName);
            }
            configure(port, baudrate);
        }
        return new IDeviceConnection() {
            @Override
            public InputStream openInputStream() throws IOException {
                return new FileInputStream(port.toFile());
            }

            @Override
            public OutputStream openOutputStream() throws IOException {
                return new FileOutputStream(port.toFile());
            }

            // Nothing is released here, because every open call creates its own stream.
            @Override
            public void close() {
                // the streams are closed by whoever opened them
            }
        };
    }

    private static void configure(Path port, int baudrate) throws IOException {
        // raw and -echo pass bytes through unaltered; cs8, -cstopb and -parenb select 8 data bits,
        // one stop bit and no parity.
        Process stty = new ProcessBuilder("stty", "-F", port.toString(), String.valueOf(baudrate), "raw", "-echo",
                "cs8", "-cstopb", "-parenb").redirectErrorStream(true).start();
        try {
            // exitValue is reached only after waitFor returned true; on a process still running it
            // would throw instead.
            if (!stty.waitFor(5, TimeUnit.SECONDS) || stty.exitValue() != 0) {
                stty.destroy();
                throw new IOException("Cannot configure serial port " + port);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while configuring " + port, ex);
        }
    }
}
