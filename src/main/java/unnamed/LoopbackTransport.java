package unnamed;

import jssc.SerialPort;
import jssc.SerialPortList;

/**
 * USB serial link to the node (the node's USB port is a virtual serial port).
 */
public final class LoopbackTransport extends SerialTransport {

    public LoopbackTransport() {
        super(100, SerialPort.STOPBITS_1);
    }

    /**
     * @return the names of the serial ports of this machine
     */
    public static String[] getPortNames() {
        return SerialPortList.getPortNames();
    }
}
