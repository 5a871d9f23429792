package unnamed;

import jssc.SerialPort;

/**
 * Bluetooth link to the node through the serial port profile: the paired
 * node is a bound rfcomm serial device (such as /dev/rfcomm0).
 */
public final class BluetoothTransport extends SerialTransport {

    public BluetoothTransport() {
        super(1000, SerialPort.STOPBITS_1);
    }
}
