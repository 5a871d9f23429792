/*
 * Plays the node over a loopback socket: each test opens a server on a free port, connects a
 * BcgDevice to it as a TCP client and accepts that connection, then reads the command frames the
 * device writes or writes frames for it to parse. A Recorder listener turns each callback into a
 * tagged text line in a shared list, which the tests poll with Gui.waitFor or check directly. The
 * frame helper builds frames in the same layout that the request assertion expects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The frame rules that the binary serial jobs rest on, through BcgDevice and its TCP
 * transport against a socket of this test.
 */
public class BcgDeviceTest {
    /**
     * Callbacks add to this list while the test polls it, so a copy-on-write list lets reads and
     * adds overlap.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private ServerSocket server;
    private Socket node;

    @Before
    public void openServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the socket off
        // other networks.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void closeServer() throws Exception {
        // Stays null when connect failed before the accept, so the socket is closed only if it was
        // opened.
        if (node != null) {
            node.close();
        }
        server.close();
    }

    private BcgDevice connect() throws Exception {
        BcgDevice device = new BcgDevice(4, true, Logger.getLogger("test"));
        device.listeners.add(new Recorder());
        // The device connects before accept runs; the backlog of 1 holds the connection until
        // then.
        assertTrue(device.connect("127.0.0.1:" + server.getLocalPort(), false));
        node = server.accept();
        return device;
    }

    @Test
    public void commandFramesCarryTheChecksumAndSplitAnswersAreJoined() throws Exception {
        BcgDevice device = connect();
        device.requestParams();
        byte[] request = new byte[6];
        InputStream in = node.getInputStream();
        for (int i = 0; i < request.length; i++) {
            request[i] = (byte) in.read();
        }
        // A parameter request has an empty payload: start byte, length 0, module 1, id 0x0206 low
        // byte first, then the XOR of the five bytes before it.
        assertArrayEquals(new byte[] {(byte) 0xfe, 0, 1, 0x06, 0x02, (byte) (0xfe ^ 1 ^ 0x06 ^ 0x02)}, request);

        // answer: varLevel1..signalRange as ints, then toMicroG, sent in two pieces
        byte[] answer = frame(1, 0x8206, new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 1, 0, 0, 6});
        OutputStream out = node.getOutputStream();
        // Nine bytes are the five header bytes and four payload bytes, so the parser must wait for
        // the rest of the frame.
        out.write(answer, 0, 9);
        out.flush();
        Thread.sleep(200);
        out.write(answer, 9, answer.length - 9);
        out.flush();
        // The fifth int is little-endian 5,1,0,0, that is 5 + 1*256 = 261.
        Gui.waitFor(() -> events.contains("params 6,1,2,3,4,261"));
    }

    @Test
    public void aFrameWithABadChecksumIsReportedAndDropped() throws Exception {
        connect();
        // Payload 0x34,0x12 read low byte first is 0x1234 = 4660, while the good frame below
        // carries 4661.
        byte[] frame = frame(0, 1, new byte[] {0x34, 0x12});
        frame[frame.length - 1]++;
        node.getOutputStream().write(frame);
        node.getOutputStream().write(frame(0, 1, new byte[] {0x35, 0x12}));
        Gui.waitFor(() -> events.contains("sample 4661"));
        assertTrue(events.get(0), events.get(0).startsWith("error Checksum error"));
        // Only the error and the good sample arrive, so the corrupted frame produced no sample.
        assertEquals(2, events.size());
    }

    /**
     * Payload length is cast to one byte, so it must stay at most 255 to be described correctly.
     */
    private static byte[] frame(int module, int id, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) module;
        frame[3] = (byte) id;
        frame[4] = (byte) (id >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        // The checksum byte starts at zero in the new array, so XORing every earlier byte into it
        // gives their XOR.
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * Records what the device hands to its listeners.
     */
    private final class Recorder implements DataListener {
        @Override
        public void writeLine(String textLine) {
            events.add("text " + textLine);
        }

        @Override
        public void onDataFrame(DataFrame frame) {
            events.add("frame " + frame.first);
        }

        @Override
        public void onLoggerData(int data) {
            events.add("sample " + data);
        }

        @Override
        public void onTwoChannelData(int ch1, int ch2) {
            events.add("pair " + ch1 + "," + ch2);
        }

        @Override
        public void onStatusEvent(ModuleInfo event) {
            events.add("module " + event.versionMajor);
        }

        @Override
        public void onStatusError(String details) {
            events.add("status error " + details);
        }

        @Override
        public void onInfoEvent(InfoEvent event) {
            events.add("params " + event.toMicroG + "," + event.varLevel1 + "," + event.varLevel2 + ","
                    + event.strokeVol + "," + event.tentativeStrokeVol + "," + event.signalRange);
        }

        @Override
        public void onModeReset(String details) {
            events.add("mode " + details);
        }

        @Override
        public void onCommandResult(int code, String text, Integer errorCode) {
            events.add("result " + code + " " + text);
        }

        @Override
        public void showErrorDialog(String title, String text) {
            events.add("error " + text);
        }
    }
}
