/*
 * Opens one TCP socket, either at construction or lazily, and hands out its input and output
 * streams. connect is synchronized and reconnects after the socket was closed, so the next open
 * call after close starts a new connection.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A link to a device served over TCP. Both streams belong to one socket. */
public class TcpClientDeviceConnection implements IDeviceConnection {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String host;
    private final int port;
    private Socket socket;

    /**
     * @param connectNow true connects here, so an unreachable device fails at once; false
     *            connects when a stream is first opened
     */
    public TcpClientDeviceConnection(String host, int port, boolean connectNow) throws IOException {
        this.host = host;
        this.port = port;
        if (connectNow) {
            connect();
        }
    }

    /**
     * A failed connect closes the new socket and leaves the field unchanged, so no half-open
     * socket is kept and a later call retries.
     */
    private synchronized Socket connect() throws IOException {
        if (socket == null || socket.isClosed()) {
            Socket newSocket = new Socket();
            try {
                // Disables Nagle's delay, so short device messages go out at once.
                newSocket.setTcpNoDelay(true);
                newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (IOException ex) {
                newSocket.close();
                throw ex;
            }
            socket = newSocket;
        }
        return socket;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connect().getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connect().getOutputStream();
    }

    public synchronized boolean isConnected() {
        // Socket.isConnected stays true after close, hence the isClosed check.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public synchronized void close() throws IOException {
        // The field is kept; a later open call finds the socket closed and reconnects.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
