/*
 * Connects to the node over a serial port with jSSC and passes each received chunk of bytes to the
 * inherited line handling through received. connect opens and configures the port and gives it a
 * receive listener; write and disconnect then work on the stored port, and both treat a missing
 * port as no connection.
 */
package unnamed;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Serial port link to the node through the jSSC library.
 */
public class SerialTransport extends LineSource {
    private final int stopBits;
    private SerialPort port;

    /**
     * @param readTimeout how long readLine waits for text, in milliseconds
     * @param stopBits jSSC stop bits setting
     */
    public SerialTransport(int readTimeout, int stopBits) {
        super(readTimeout);
        this.stopBits = stopBits;
    }

    @Override
    protected final boolean connect(String portName, int baudRate) {
        final SerialPort serialPort = new SerialPort(portName);
        try {
            serialPort.openPort();
            // A baud rate of 0 selects 230400; the frame is always 8 data bits, no parity and the
            // stop bits given to the constructor.
            serialPort.setParams(baudRate == 0 ? 230400 : baudRate, SerialPort.DATABITS_8, stopBits,
                    SerialPort.PARITY_NONE);
            serialPort.addEventListener(new SerialPortEventListener() {
                @Override
                public void serialEvent(SerialPortEvent event) {
                    // Only receive events with at least one waiting byte are read, and exactly
                    // that many bytes are taken.
                    if (event.isRXCHAR() && event.getEventValue() > 0) {
                        try {
                            byte[] data = serialPort.readBytes(event.getEventValue());
                            if (data != null) {
                                received(data, data.length);
                            }
                        } catch (SerialPortException error) {
                            logger.severe(error.getLocalizedMessage());
                        }
                    }
                }
            }, SerialPort.MASK_RXCHAR);
            // The port is stored only after the listener is in place, so write returns false until
            // connect has succeeded.
            port = serialPort;
            return true;
        } catch (SerialPortException error) {
            logger.severe("Cannot open " + portName + ": " + error.getLocalizedMessage());
            // A port that opened but failed in a later step is closed rather than left open.
            if (serialPort.isOpened()) {
                try {
                    serialPort.closePort();
                } catch (SerialPortException ignored) {
                }
            }
            return false;
        }
    }

    @Override
    public final boolean write(byte[] data) {
        try {
            return port != null && port.writeBytes(data);
        } catch (SerialPortException error) {
            logger.severe(error.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public final void disconnect() {
        connected = false;
        if (port != null) {
            try {
                port.closePort();
            } catch (SerialPortException error) {
                logger.severe(error.getLocalizedMessage());
            }
            port = null;
        }
    }
}
