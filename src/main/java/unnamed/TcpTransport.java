/*
 * Connects to the node's data stream over TCP and passes the socket's input stream to the
 * inherited reader through startReading. connect stores the socket that write and disconnect then
 * use; both treat a missing socket as no connection.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to the node's data stream.
 */
public class TcpTransport extends LineSource {
    private final boolean noDelay;
    private Socket socket;

    /**
     * @param noDelay send small commands at once (TCP_NODELAY)
     */
    public TcpTransport(boolean noDelay) {
        super(100);
        this.noDelay = noDelay;
    }

    @Override
    protected final boolean connect(String address, int port) {
        String[] hostAndPort = address.split(":");
        if (hostAndPort.length > 1) {
            // A port in the address overrides the argument, so "node:5000" with port 0 connects to
            // port 5000 on node.
            port = Integer.parseInt(hostAndPort[1]);
        }
        Socket newSocket = new Socket();
        try {
            // The inherited timeout limits how long the connect waits, in milliseconds.
            newSocket.connect(new InetSocketAddress(hostAndPort[0], port), timeout);
            newSocket.setTcpNoDelay(noDelay);
            // The socket is stored before reading starts, so commands can be written as soon as
            // data may arrive.
            socket = newSocket;
            startReading(newSocket.getInputStream());
            logger.info("Connected to " + address);
            return true;
        } catch (IOException error) {
            logger.severe("Cannot connect to " + address + ": " + error.getLocalizedMessage());
            try {
                // A socket whose connect failed is closed before false is returned.
                newSocket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    public final boolean write(byte[] data) {
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException error) {
            logger.severe("Write failed: " + error.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public final void disconnect() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException error) {
                logger.severe(error.getLocalizedMessage());
            }
            socket = null;
        }
    }
}
