/*
 * Drives a measuring device over one of several transports (serial, loopback, Bluetooth, TCP or
 * HTTP), which the constructor picks from an integer code. In binary mode, outgoing commands
 * become checksummed frames built by sendFrameData. Incoming bytes reach onData, which reassembles
 * them into frames and hands each complete one to processFrame. processFrame decodes the frame by
 * module and id and fans each result out to every registered DataListener. In text mode, commands
 * go out as short strings through sendAndRead, and raw text is forwarded to the listeners as
 * lines. The HTTP-only methods bypass framing and exchange JSON with fixed paths on port 80,
 * sending the shared username and password each time.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public final class BcgDevice implements FrameSink {

    /**
     * Module byte written into every outgoing frame and matched against the module byte of
     * incoming frames to select command-response decoding.
     */
    private static final int    MODULE_BCG          = 1;

    private Logger logger;

    /**
     * Chosen once in the constructor and never replaced; every connect, send and readiness call
     * delegates to it.
     */
    private LineSource          transport;
    /**
     * Reassembly area for one incoming binary frame; 2000 bytes is far above the largest frame,
     * which is 261 bytes.
     */
    private byte[]              buffer;
    /**
     * Number of bytes of the current partial frame held in buffer; 0 means the decoder is waiting
     * for a start byte.
     */
    private int                 bufferPos;
    /**
     * Selects framed binary traffic when true and plain text commands when false; nearly every
     * send and receive path branches on it.
     */
    public boolean              binaryMode;
    /**
     * Incremented once per complete frame passed to processFrame.
     */
    private int                 frameCount;
    /**
     * Holds DataListener objects; every decoded event, error and text line is delivered to each of
     * them in insertion order.
     */
    public Vector               listeners;
    /**
     * Maps a numeric device mode to its display name; setMode matches these same strings to choose
     * the mode byte to send.
     */
    private Map                 modeNames;
    /**
     * Maps an error code byte (masked to 0 to 255) to a message; codes not in the map reach
     * listeners as null.
     */
    private Map                 errorNames;

    /**
     * Credentials passed unchanged to every HttpApiClient call; null unless a caller sets them
     * before an HTTP method is used.
     */
    public String               username            = null;
    public String               password            = null;

    private int                 timeout             = 1000; // HTTP timeout

    /**
     * transportType selects the transport: 0 serial, 1 loopback, 2 Bluetooth, 3 HTTP, 4 TCP; any
     * other value leaves transport null, so connect and the send methods then fail with a
     * NullPointerException.
     */
    public BcgDevice(final int transportType, final boolean binaryMode, final Logger logger) {
        buffer = new byte[2000];
        bufferPos = 0;
        modeNames = new HashMap();
        errorNames = new HashMap();

        this.logger = logger;

        listeners = new Vector();
        // Keys autobox to Integer, which is why lookups later cast the received mode byte to int
        // before calling get.
        modeNames.put(0, "md0;");
        modeNames.put(1, "md1;");
        modeNames.put(2, "cal1;");
        modeNames.put(3, "cal2;");
        modeNames.put(4, "2 channel mode");
        modeNames.put(5, "BCG algorithm test mode");
        modeNames.put(6, "Calibration 1 test mode");
        modeNames.put(7, "Calibration 2 test mode");
        modeNames.put(8, "BCG sensor self test mode");
        // Key 255 only matches because processFrame masks the error byte with 0xff before the
        // lookup; the raw signed byte would be -1.
        errorNames.put(0, "Frame receive timeout");
        errorNames.put(1, "Frame checksum error");
        errorNames.put(2, "Illegal frame length");
        errorNames.put(3, "Frame start not found");
        errorNames.put(255, "Test mode ACK");

        if (transportType == 1) {
            transport = new LoopbackTransport();
        } else if (transportType == 0) {
            transport = new SerialTransport(1000, 2);
        } else if (transportType == 2) {
            transport = new BluetoothTransport();
        } else if (transportType == 4) {
            transport = new TcpTransport(false);
        } else if (transportType == 3) {
            transport = new HttpTransport(logger);
        }
        this.binaryMode = binaryMode;
    }

    /**
     * XOR of the first len bytes; a frame is valid when this equals its final byte. Example: fe 00
     * 01 06 02 gives 0xfb, so the full frame is fe 00 01 06 02 fb.
     */
    private static byte checksum(final byte[] p, int len) {
        byte ret = 0;

        for (int i = 0; i < len; i++)
            ret ^= p[i];
        return ret;
    }

    /**
     * Returns the transport's open result; registering this object as the byte sink only in binary
     * mode means onData receives frame bytes only when framing is on.
     */
    public final boolean connect(final String address, boolean debug) {
        boolean result;

        result = transport.open(address, debug);
        if (result && binaryMode) transport.setSink(this);
        return result;
    }

    /**
     * Same as the address-only overload, but passes an extra integer through to the transport's
     * open.
     */
    public final boolean connect(final String address, int value, boolean debug) {
        boolean result;

        result = transport.open(address, value, debug);
        if (result && binaryMode) transport.setSink(this);
        return result;
    }

    /**
     * Delegates to the transport's reopen and does not re-register the sink; registration happens
     * only in the address-taking overloads.
     */
    public final boolean connect(boolean open) {
        return transport.reopen(open);
    }

    public final LineSource getTransport() {
        return transport;
    }

    /**
     * Returns null when the transport is not HTTP, or when the request or the lookup of the
     * numeric "dir" field throws; the error is logged.
     */
    public final Integer getDirection(final String url) {
        Integer result = null;        
        if (transport instanceof HttpTransport) {
            try {
                JsonObject json = HttpApiClient.getJson("http://" + url + ":80/bcg/dir", username, password, timeout);
                JsonNumber value = json.getJsonNumber("dir");
                result = value.intValue();
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Fire-and-forget: in binary mode the reply arrives later through onData as an ID_GET_PARAMS
     * frame, and in text mode the reply is not awaited.
     */
    public final void requestParams() {
        final int ID_GET_PARAMS = 0x0206;
        if (binaryMode) sendFrame(MODULE_BCG, ID_GET_PARAMS);
        else sendAndRead("get_par;", false);
    }

    /**
     * Returns an empty InfoEvent for non-HTTP transports and null when the HTTP call or parsing
     * fails, so callers must handle both.
     */
    public final InfoEvent getParams(final String url) {
        InfoEvent result = new InfoEvent();
        if (transport instanceof HttpTransport) {
            try {
                JsonObject json = HttpApiClient.getJson("http://" + url + ":80/bcg/pars", username, password, timeout);
                JsonValue value = json.get("pars");
                // "pars" holds one comma-separated string; toString keeps its JSON quotes, which
                // are then stripped. Example: "\"10,20,30,40,50,2\"" becomes 10,20,30,40,50,2,
                // giving varLevel1=10 through toMicroG=2.
                String text = value.toString();
                text = text.replaceAll("\"","");
                String[] params = text.split(",");
                // Fewer than six fields, or a non-numeric one, throws here and falls through to
                // the catch, which returns null.
                result.varLevel1 = Integer.valueOf(params[0]);
                result.varLevel2 = Integer.valueOf(params[1]);
                result.strokeVol = Integer.valueOf(params[2]);
                result.tentativeStrokeVol = Integer.valueOf(params[3]);
                result.signalRange = Integer.valueOf(params[4]);
                result.toMicroG = Integer.valueOf(params[5]);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
                result = null;
            }
        }
        return result;
    }

    /**
     * Asynchronous like requestParams: the binary reply is decoded in processFrame and delivered
     * through onCommandResult.
     */
    public final void requestVersion() {
        final int ID_GET_FW_VERSION = 0x0201;
        if (binaryMode) sendFrame(MODULE_BCG, ID_GET_FW_VERSION);
        else sendAndRead("fw;", false);
    }

    /**
     * Returns an empty string for non-HTTP transports, and on failure returns the exception
     * message rather than null, so a caller cannot tell an error from a version by type alone.
     */
    public final String getVersion(final String url) {
        StringBuffer result = new StringBuffer();
        if (transport instanceof HttpTransport) {
            try {
                JsonObject json = HttpApiClient.getJson("http://" + url + ":80/bcg", username, password, timeout);
                JsonValue value = json.get("version");
                String version = value.toString();
                version = version.replaceAll("\"","");
                // A version ending in "n" loses its last four characters; for example "1.4.2-run"
                // becomes "1.4.2". A value shorter than four characters here would throw and
                // return the exception message.
                if (version.endsWith("n")) {
                    version = version.substring(0, version.length()-4);
                }
                result.append(version);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
                return e.getLocalizedMessage();
            }
        }
        return result.toString();
    }

    public final boolean isReady() {
        return transport.isReady();
    }

    /**
     * Called by the transport with each chunk of received bytes; only the first length bytes of
     * data are valid.
     */
    @Override
    public final void onData(byte[] data, int length) {
        if (binaryMode) {
            for (int i = 0; i < length; i++) {
                byte b = data[i];
                // A frame is being collected, so every byte is appended until the declared length
                // is reached.
                if (bufferPos > 0) {
                    buffer[bufferPos++] = b;
                    // Six bytes is the smallest frame: start byte, length, module, two id bytes
                    // and checksum.
                    if (bufferPos >= 6) {
                        // The length byte is read as unsigned, so 0x80 to 0xff mean 128 to 255
                        // payload bytes rather than negative counts.
                        int len = buffer[1];
                        if (len < 0) len += 256;
                        // A frame is complete at payload length plus 6; for example a length byte
                        // of 1 completes at 7 bytes.
                        if (bufferPos >= len + 6) {
                            processFrame(buffer, bufferPos);
                            bufferPos = 0;
                            frameCount++;
                        }
                    }
                    // 261 is the size of a frame with the maximum 255-byte payload, so the decoder
                    // gives up and resynchronises before the 2000-byte buffer can overflow.
                    if (bufferPos >= 261) bufferPos = 0;
                } else {
                    // Only the 0xfe start byte opens a frame; stray bytes between frames are
                    // reported and dropped, which is how the decoder resynchronises.
                    if (b == (byte) 0xfe) {
                        buffer[bufferPos++] = b;
                    } else {
                        System.out.println("Invalid byte " + Integer.toHexString(b & 0xFF));
                    }
                }
            }
        } else {
            String str;
            try {
                // Falls back to the platform default charset if UTF-8 decoding throws; each chunk
                // goes to listeners as received, without being split at line breaks.
                str = new String(data, 0, length, "UTF-8");
            } catch (Exception e) {
                str = new String(data, 0, length);
            }
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                DataListener dl = (DataListener) it.next();
                dl.writeLine(str);
            }
        }
    }

    /**
     * Validates the checksum and start byte first, then decodes the payload by module and id. Each
     * branch notifies the listeners and returns; any decoding exception is logged and shown to
     * them as an error dialog.
     */
    private void processFrame(byte[] buffer, int bufferPos) {
        final byte MODULE_SYSTEM = 0;

        final short ID_GET_DATA_FRAME = 0;
        final short ID_ECHO16 = 1;
        final short ID_MODULE_INFO = 2;
        final short ID_MODE_NAME = 3;
        final short ID_INT_PAIR = 4;
        final short ID_ERROR_NAME = 5;

        final short ID_RESET_MODULE = 0x0200;
        final short ID_GET_FW_VERSION = 0x0201;
        final short ID_CLEAR_TIMESTAMP = 0x0202;
        final short ID_SET_MODE = 0x0203;
        final short ID_GET_MODE = 0x0204;
        final short ID_SET_PARAMS = 0x0205;
        final short ID_GET_PARAMS = 0x0206;
        final short ID_SET_DEFAULT_PARAMS = 0x0207;
        final short ID_SET_DIRECTION = 0x0208;
        final short ID_GET_DIRECTION = 0x0209;
        final short ID_SET_SELF_TEST_PIN = 0x020a;
        final short ID_SET_SERIALNUM = 0x020b;
        final short ID_GET_SERIALNUM = 0x020c;
        final short ID_SET_FACTORY_DEFAULTS = 0x020d;
        final short ID_SET_SENSOR_TEST = 0x020e;
        final short ID_SET_PAYLOAD_TYPE = 0x020f;
        final short ID_GET_PAYLOAD_TYPE = 0x0210;
        final short COMMAND_ID_MASK = (short) 0x8000;

        try {
            // The checksum covers everything except the last byte, which holds the expected value;
            // on mismatch a per-byte dump is logged and shown, and the frame is dropped.
            byte crc = checksum(buffer, bufferPos - 1);
            if (crc != buffer[bufferPos - 1]) {
                String text = "Checksum error (" + Integer.toHexString(crc & 0xFF) + "):\n";

                for (int i = 0; i < bufferPos; i++) {
                    text += i + ": " + (char) buffer[i] + " (" + Integer.toHexString(buffer[i] & 0xFF) + ")\n";
                }
                logger.severe(text);
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    DataListener dl = (DataListener) it.next();
                    dl.showErrorDialog("Error", text);
                }
                return;
            }
            // Multi-byte fields are little-endian, matching how sendFrameData writes the id low
            // byte first. The buffer wraps the whole array, and reads start at offset 0.
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            byte b = bb.get();
            if (b != (byte) 0xfe) {
                logger.severe("SOF missing");
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    DataListener dl = (DataListener) it.next();
                    dl.showErrorDialog("Error", "SOF missing");
                }
                return;
            }
            // Header order is start, length, module, then a 16-bit id; after these reads the
            // buffer position is at the first payload byte.
            byte len = bb.get();
            byte module = bb.get();
            short id = bb.getShort();
            switch (module) {
            case MODULE_SYSTEM:
                switch (id) {
                case ID_GET_DATA_FRAME: {
                    DataFrame dataFrame = new DataFrame();
                    // A data frame carries ten consecutive 32-bit little-endian integers, 40
                    // payload bytes.
                    dataFrame.first = bb.getInt();
                    dataFrame.second = bb.getInt();
                    dataFrame.third = bb.getInt();
                    dataFrame.fourth = bb.getInt();
                    dataFrame.fifth = bb.getInt();
                    dataFrame.sixth = bb.getInt();
                    dataFrame.seventh = bb.getInt();
                    dataFrame.eighth = bb.getInt();
                    dataFrame.ninth = bb.getInt();
                    dataFrame.tenth = bb.getInt();
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        dl.onDataFrame(dataFrame);
                    }
                    return;
                }
                case ID_ECHO16: {
                    int value = -1;
                    // The payload width decides the value size: a 4-byte payload is read as an
                    // int, and anything else as a sign-extended 16-bit short.
                    if (len == 4) {
                        value = bb.getInt();
                    } else {
                        value = bb.getShort();
                    }
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        dl.onLoggerData(value);
                    }
                    return;
                }
                case ID_MODULE_INFO: {
                    // Each version part is masked to 0 to 255 so a byte such as 0xc8 reads as 200,
                    // not -56.
                    int versionMajor = bb.get() & 0xff;
                    int versionMinor = bb.get() & 0xff;
                    int buildNumber = bb.get() & 0xff;
                    ModuleInfo mi = new ModuleInfo(this, versionMajor, versionMinor, buildNumber);
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        dl.onStatusEvent(mi);
                    }
                    return;
                }
                case ID_MODE_NAME: {
                    byte mode = bb.get();
                    // A mode with no name in the map is reported as its number, for example "9".
                    String modeName = (String) modeNames.get((int) mode);
                    if (modeName == null) modeName = String.valueOf(mode);
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        dl.onModeReset(modeName);
                    }
                    return;
                }
                case ID_INT_PAIR: {
                    int ch1 = -1;
                    int ch2 = -1;
                    // An 8-byte payload holds two ints; any other length is read as two
                    // sign-extended shorts.
                    if (len == 8) {
                        ch1 = bb.getInt();
                        ch2 = bb.getInt();
                    } else {
                        ch1 = bb.getShort();
                        ch2 = bb.getShort();
                    }
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        dl.onTwoChannelData(ch1, ch2);
                    }
                    return;
                }
                case ID_ERROR_NAME: {
                    int errorCode = bb.get() & 0xff;
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        DataListener dl = (DataListener) it.next();
                        // Each listener receives the mapped text, which is null for codes not in
                        // errorNames.
                        dl.onStatusError((String) errorNames.get(errorCode));
                    }
                    return;
                }
                default:
                    return;
                }
            case MODULE_BCG:
                // A clear top bit marks a request rather than a response; requests are only dumped
                // to standard output, and nothing is sent to listeners.
                if ((id & COMMAND_ID_MASK) == 0) {
                    System.out.println("command request " + (Integer.toHexString(id & 0xFFFF)));
                    for (int i = 0; i < bufferPos; i++) {
                        System.out.println(i + ": " + (char) buffer[i] + " (" + Integer.toHexString(buffer[i] & 0xFF) + ")");
                    }
                } else {
                    // Clearing the response bit maps a reply id back to its command id; for
                    // example 0x8206, which is negative as a short, becomes 0x0206
                    // (ID_GET_PARAMS).
                    id = (short) (id & (~COMMAND_ID_MASK));
                    int tagId = 0xffff & id;
                    switch (id) {
                    case ID_RESET_MODULE: {
                        // Status replies carry one byte: 0 reports success, and any other value is
                        // treated as failure and passed on as the third argument.
                        int st = bb.get();
                        String text = "Reset " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_RESET_MODULE, text, st);
                        }
                        return;
                    }
                    case ID_GET_FW_VERSION: {
                        String text = "";
                        // Builds the text from the first len payload bytes, one character per
                        // byte.
                        byte ch = bb.get();
                        for (int i = 0; i < len; i++) {
                            text += (char) ch;
                            ch = bb.get();
                        }
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_GET_FW_VERSION, text, null);
                        }
                        return;
                    }
                    case ID_CLEAR_TIMESTAMP: {
                        int st = bb.get();
                        String text = "Clear timestamp " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_CLEAR_TIMESTAMP, text, st);
                        }
                        return;
                    }
                    case ID_SET_MODE: {
                        int st = bb.get();
                        String text = "Set mode " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_MODE, text, st);
                        }
                        return;
                    }
                    case ID_GET_MODE: {
                        byte mode = bb.get();
                        String result = "Get mode: " + mode;
                        String modeName = (String) modeNames.get((int) mode);
                        // Listeners are notified only for modes that have a name, and receive that
                        // name with the numeric mode.
                        if (modeName != null) {
                            result += (" (" + modeNames.get((int) mode) + ")");
                            for (Iterator it = listeners.iterator(); it.hasNext();) {
                                DataListener dl = (DataListener) it.next();
                                dl.onCommandResult(ID_GET_MODE, (String) modeNames.get((int) mode), (int) mode);
                            }
                        }
                        return;
                    }
                    case ID_SET_PARAMS: {
                        int st = bb.get();
                        String text = "Set parameters " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_PARAMS, text, st);
                        }
                        return;
                    }
                    case ID_GET_PARAMS: {
                        InfoEvent infoEvent = new InfoEvent();
                        // The parameter reply is five little-endian ints followed by one byte, 21
                        // payload bytes, which is the field order setParams also uses.
                        infoEvent.varLevel1 = bb.getInt();
                        infoEvent.varLevel2 = bb.getInt();
                        infoEvent.strokeVol = bb.getInt();
                        infoEvent.tentativeStrokeVol = bb.getInt();
                        infoEvent.signalRange = bb.getInt();
                        // toMicroG is read as a signed byte here, so 200 on the wire arrives as
                        // -56.
                        infoEvent.toMicroG = bb.get();
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onInfoEvent(infoEvent);
                        }
                        return;
                    }
                    case ID_SET_DEFAULT_PARAMS: {
                        int st = bb.get();
                        String text = "Set default parameters " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_DEFAULT_PARAMS, text, st);
                        }
                        return;
                    }
                    case ID_SET_DIRECTION: {
                        int st = bb.get();
                        String text = "Set measurement direction " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_DIRECTION, text, st);
                        }
                        return;
                    }
                    case ID_GET_DIRECTION: {
                        int st = bb.get();
                        String text = "Measurement direction is " + (st == 0 ? "normal" : "inverted");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_GET_DIRECTION, text, st);
                        }
                        return;
                    }
                    case ID_SET_SELF_TEST_PIN: {
                        int st = bb.get();
                        String text = "Set self test pin " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_SELF_TEST_PIN, text, st);
                        }
                        return;
                    }
                    case ID_SET_SERIALNUM: {
                        int st = bb.get();
                        String text = "Set serial number " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_SERIALNUM, text, st);
                        }
                        return;
                    }
                    case ID_GET_SERIALNUM: {
                        String text = "";
                        // The serial number is read as exactly 13 bytes whatever the length byte
                        // says.
                        for (int i = 0; i < 13; i++) {
                            text += (char) bb.get();
                        }
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_GET_SERIALNUM, text, 0);
                        }
                        return;
                    }
                    case ID_SET_FACTORY_DEFAULTS: {
                        int st = bb.get();
                        String text = "Set factory defaults " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_FACTORY_DEFAULTS, text, st);
                        }
                        return;
                    }
                    case ID_SET_SENSOR_TEST: {
                        int st = bb.get();
                        String text = "Set sensor test " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_SENSOR_TEST, text, st);
                        }
                        return;
                    }
                    case ID_SET_PAYLOAD_TYPE: {
                        int st = bb.get();
                        String text = "Set payload type " + (st == 0 ? "OK" : "failed");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_SET_PAYLOAD_TYPE, text, st);
                        }
                        return;
                    }
                    case ID_GET_PAYLOAD_TYPE: {
                        int st = bb.get();
                        String text = "Payload type is " + (st == 0 ? "0" : "1");
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(ID_GET_PAYLOAD_TYPE, text, st);
                        }
                        return;
                    }
                    default: {
                        // Unknown ids are reported as a hex dump of len payload bytes, keyed by
                        // the unmasked id as an unsigned value.
                        String str = "Response id=" + tagId + " data= ";
                        for (int i = 0; i < len; i++) {
                            str += (Integer.toHexString(bb.get()) + " ");
                        }
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            DataListener dl = (DataListener) it.next();
                            dl.onCommandResult(tagId, str, null);
                        }
                        return;
                    }
                    }
                }
                return;
            default:
                return;
            }
        } catch (Exception e) {
            logger.severe(e.getLocalizedMessage());
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                DataListener dl = (DataListener) it.next();
                dl.showErrorDialog("Error", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Like the request methods, this does not wait for the outcome; the binary reply later arrives
     * as an ID_RESET_MODULE result.
     */
    public final void reset() {
        final int ID_RESET_MODULE = 0x0200;
        if (binaryMode) sendFrame(MODULE_BCG, ID_RESET_MODULE);
        else sendAndRead("rst;", false);
    }

    /**
     * Uses the system command path rather than the /bcg/cmd path used by sendCommand; returns null
     * for non-HTTP transports or when the post fails.
     */
    public final JsonObject reboot(final String url) {
        JsonObject json = null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("cmd", "reboot");
                json = HttpApiClient.postJson("http://" + url + ":80/sys/cmd", username, password, builder.build(), timeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    /**
     * Pending input is cleared first so a later readLine sees only the reply to this command.
     */
    public final String sendAndRead(final String data, boolean block) {
        transport.clear();
        // The string is written as given, with the char value 0 as the second argument.
        transport.write(data, (char) 0);
        if (block) {
            // This local wait shadows the HTTP timeout field: a blocking call always waits 250 ms,
            // then reads one line only if a response is already pending, and otherwise returns
            // null.
            int timeout = 250;
            if (timeout > 0) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (transport.hasResponse()) {
                try {
                    return transport.readLine();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Posts {"cmd": command} and returns the device's JSON reply, or null on a non-HTTP transport
     * or on failure.
     */
    public final JsonObject sendCommand(final String url, final String command) {
        JsonObject json = null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("cmd", command);
                json = HttpApiClient.postJson("http://" + url + ":80/bcg/cmd", username, password, builder.build(), timeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    // frames are always addressed to the BCG module, whatever m says
    public final void sendFrame(int m, int id) {
        if (binaryMode) {
            sendFrameData(MODULE_BCG, id, null);
        }
    }

    /**
     * Like sendFrame, this ignores m and sends a one-byte payload, for example a mode number for
     * ID_SET_MODE.
     */
    public final void sendFrameByte(int m, int id, byte data) {
        if (binaryMode) {
            sendFrameData(MODULE_BCG, id, new byte[] { data });
        }
    }

    /**
     * Unlike the two wrappers above, this writes m into the module byte; it does nothing outside
     * binary mode.
     */
    public final void sendFrameData(int m, int id, final byte[] data) {
        if (binaryMode) {
            // Frame size is payload plus 6 header and checksum bytes; a payload over 255 bytes
            // would not fit the one-byte length field.
            byte[] frame = new byte[6 + (data == null ? 0 : data.length)];

            frame[0] = (byte) 0xfe;
            frame[1] = (byte) (data == null ? 0 : data.length);
            frame[2] = (byte) m;
            // The id goes low byte first, for example 0x0203 gives 03 then 02, matching the
            // little-endian decoding in processFrame.
            frame[3] = (byte) id;
            frame[4] = (byte) (id >> 8);
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    frame[5 + i] = data[i];
                }
            }
            // The checksum is computed last, over every preceding byte, so it must follow all
            // other writes to frame.
            frame[frame.length - 1] = checksum(frame, frame.length - 1);
            // Clearing before writing discards unread input so that the bytes that follow belong
            // to this command's reply.
            transport.clear();
            transport.write(frame);
        }
    }

    /**
     * Posts {"dir": dir} unvalidated to the same path getDirection reads from; null for non-HTTP
     * transports or on failure.
     */
    public final JsonObject setDirection(final String url, int dir) {
        JsonObject json = null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("dir", dir);
                json = HttpApiClient.postJson("http://" + url + ":80/bcg/dir", username, password, builder.build(), timeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    /**
     * Accepts the display strings from modeNames and maps each to its byte 0 to 8; an unmatched
     * string sends nothing.
     */
    public final void setMode(final String mode) {
        final int ID_SET_MODE = 0x0203;

        final byte DEVICE_MODE_NORMAL = 0;
        final byte DEVICE_MODE_DEBUG = 1;
        final byte DEVICE_MODE_CALIBRATION_1 = 2;
        final byte DEVICE_MODE_CALIBRATION_2 = 3;
        final byte DEVICE_MODE_2_CHANNEL_TEST = 4;
        final byte DEVICE_MODE_ALG_TEST = 5;
        final byte DEVICE_MODE_CAL_1_TEST = 6;
        final byte DEVICE_MODE_CAL_2_TEST = 7;
        final byte SENSOR_SELF_TEST = 8;

        // The first four modes have a text form: outside binary mode the string itself is the
        // command and the call waits for a reply.
        if (mode.equals("md0;")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_NORMAL);
            else sendAndRead(mode, true);
        } else if (mode.equals("md1;")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_DEBUG);
            else sendAndRead(mode, true);
        } else if (mode.equals("cal1;")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_CALIBRATION_1);
            else sendAndRead(mode, true);
        } else if (mode.equals("cal2;")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_CALIBRATION_2);
            else sendAndRead(mode, true);
        } else if (mode.equals("2 channel mode")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_2_CHANNEL_TEST);
        } else if (mode.equals("BCG algorithm test mode")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_ALG_TEST);
        } else if (mode.equals("Calibration 1 test mode")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_CAL_1_TEST);
        } else if (mode.equals("Calibration 2 test mode")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, DEVICE_MODE_CAL_2_TEST);
        } else if (mode.equals("BCG sensor self test mode")) {
            if (binaryMode) sendFrameByte(MODULE_BCG, ID_SET_MODE, SENSOR_SELF_TEST);
        }
    }

    /**
     * Only modes 0 and 1 are accepted; any other value returns null without contacting the device.
     */
    public final JsonObject setOperatingMode(final String url, int mode) {
        JsonObject json = null;
        if ((mode != 0) && (mode != 1)) return null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("mode", mode);
                json = HttpApiClient.postJson("http://" + url + ":80/bcg/mode", username, password, builder.build(), timeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    /**
     * Serialises the six fields in the same comma-separated order that getParams parses.
     */
    public final JsonObject setParams(final String url, final InfoEvent params) {
        JsonObject json = null;
        if (params == null) return null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();

                String value = String.valueOf(params.varLevel1) + ",";
                value+= String.valueOf(params.varLevel2) + ",";
                value+= String.valueOf(params.strokeVol) + ",";
                value+= String.valueOf(params.tentativeStrokeVol) + ",";
                value+= String.valueOf(params.signalRange) + ",";
                // toMicroG is narrowed to a signed byte first, so 200 is sent as -56, which
                // mirrors the signed read in processFrame.
                value+= String.valueOf((byte) params.toMicroG);
                builder.add("pars", value);
                json = HttpApiClient.postJson("http://" + url + ":80/bcg/pars", username, password, builder.build(), timeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    /**
     * Only phases 1 and 2 are accepted, and only the phase goes into the request body.
     */
    public final JsonObject startCalibration(final String url, int phase, int step) {
        JsonObject json = null;
        if ((phase != 1) && (phase != 2)) return null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                builder.add("phase", phase);
                // Calibration gets a fixed 5000 ms timeout instead of the 1000 ms field used by
                // the other calls.
                int calibrationTimeout = 5000;
                json = HttpApiClient.postJson("http://" + url + ":80/bcg/cali", username, password, builder.build(), calibrationTimeout);
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return json;
    }

    /**
     * Polls the calibration path with a fixed 1000 ms timeout and returns null for non-HTTP
     * transports or when the request fails.
     */
    public final CalibrationStatus getCalibrationStatus(final String url, int ignored) {
        CalibrationStatus result = null;
        if (transport instanceof HttpTransport) {
            try {
                JsonObject json = HttpApiClient.getJson("http://" + url + ":80/bcg/cali", username, password, 1000);
                // The status object exists before its fields are read, so if a later field is
                // missing, the exception is logged and a partly filled status is returned.
                result = new CalibrationStatus(this);
                result.step = json.getJsonNumber("step").intValue();
                result.phase = json.getJsonNumber("phase").intValue();
                result.status = json.getJsonNumber("status").intValue();
            } catch (Exception e) {
                logger.severe(e.getLocalizedMessage());
            }
        }
        return result;
    }
}
