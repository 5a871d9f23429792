package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Connection to the BCG sensor node. The subclasses open the link and hand
 * what they receive to received(): the text is queued for readLine, or, once
 * a FrameSink is set, the bytes are pushed to it.
 */
public abstract class LineSource {
    /**
     * Each entry holds one received chunk, not necessarily one whole line.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final int readTimeout;
    /**
     * Volatile because setSink runs on another thread than the reader.
     */
    private volatile FrameSink sink;
    private volatile InputStream input;
    protected volatile boolean connected = false;
    protected Logger logger = BCGDemoGUI.getLogger();
    protected int bufferSize = 1024;
    protected int attempts = 1;
    protected int timeout = 1000;
    private boolean debug;
    private String address;
    private int value;

    /**
     * @param readTimeout how long readLine waits for text, in milliseconds
     */
    protected LineSource(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Opens the link.
     *
     * @param address port name, or host:port
     * @param value baud rate, or the port when the address has none
     * @param debug print the sent commands
     * @return true when the link is open
     */
    public final boolean open(String address, int value, boolean debug) {
        // Any earlier link is closed first; this also stops its reader from clearing connected.
        disconnect();
        this.address = address;
        this.value = value;
        this.debug = debug;
        // Stops at the first successful attempt; with zero attempts connect is never called.
        for (int i = 0; i < attempts && !connected; i++) {
            connected = connect(address, value);
        }
        return connected;
    }

    /**
     * Opens the link with the transport's default value.
     */
    public final boolean open(String address, boolean debug) {
        return open(address, 0, debug);
    }

    /**
     * Sends a text command.
     *
     * @param text command
     * @param end character appended to the command, none when 0
     */
    public final boolean write(String text, char end) {
        if (debug) {
            System.out.println("Sending: " + text);
        }
        // A zero end character sends the text as it is.
        String command = end == 0 ? text : text + end;
        // ISO-8859-1 maps each char up to 255 to one byte; other chars are sent as '?'.
        return write(command.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Reopens the link to the last address, or closes it.
     *
     * @param open true to reopen, false to close
     * @return true when the link is open
     */
    public final boolean reopen(boolean open) {
        // Without an earlier open there is no address, so the link is only closed.
        if (open && address != null) {
            return open(address, value, debug);
        }
        disconnect();
        return false;
    }

    public final boolean isReady() {
        return connected;
    }

    /**
     * @param attempts connection attempts
     * @param timeout time limit of one attempt in milliseconds
     */
    public final void setRetryPolicy(int attempts, int timeout) {
        this.attempts = attempts;
        this.timeout = timeout;
    }

    /**
     * @param size size of the receive buffer in bytes
     */
    public final void setBufferSize(int size) {
        this.bufferSize = size;
    }

    public final void setSink(FrameSink sink) {
        this.sink = sink;
    }

    /**
     * @return the next received text, or null when none came in time
     */
    public final String readLine() throws InterruptedException {
        // Blocks up to readTimeout milliseconds.
        return received.poll(readTimeout, TimeUnit.MILLISECONDS);
    }

    public final boolean hasResponse() {
        return !received.isEmpty();
    }

    public final void clear() {
        received.clear();
    }

    /**
     * Passes received bytes to the sink, or queues them as text.
     */
    protected final void received(byte[] data, int length) {
        // The sink is read once, so a concurrent setSink(null) cannot land between the check and
        // the call.
        FrameSink frameSink = sink;
        if (frameSink != null) {
            // The buffer is reused by the next read, so a sink must copy what it keeps before
            // returning.
            frameSink.onData(data, length);
        } else {
            // The text copies the bytes, so queued entries do not change on the next read.
            received.add(new String(data, 0, length, StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Reads the stream in its own thread until it ends; the link is then lost.
     */
    protected final void startReading(final InputStream in) {
        input = in;
        Thread reader = new Thread("LineSource reader") {
            @Override
            public void run() {
                // The buffer size is read when the thread starts, so setBufferSize must come
                // before connect.
                byte[] buffer = new byte[bufferSize];
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        received(buffer, count);
                    }
                } catch (IOException error) {
                    logger.info("Connection closed: " + error.getLocalizedMessage());
                }
                // Only the reader of the newest stream clears connected; an old reader ending
                // after a reopen leaves the new link marked open.
                if (input == in) {
                    connected = false;
                }
            }
        };
        // A daemon reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Makes one attempt to open the link.
     */
    protected abstract boolean connect(String address, int value);

    /**
     * Sends bytes over the open link.
     */
    public abstract boolean write(byte[] data);

    /**
     * Closes the link.
     */
    public abstract void disconnect();
}
