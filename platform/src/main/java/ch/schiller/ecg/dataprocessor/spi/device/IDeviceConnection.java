/*
 * Byte link implemented by the serial connections of SerialConnectionUtils and by
 * TcpClientDeviceConnection; a driver reads and writes through the two opened streams.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A byte link to a device (serial port or TCP). Closing it ends the link. */
public interface IDeviceConnection extends Closeable {

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
