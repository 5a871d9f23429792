/*
 * Validates the settings chosen in the dialog, saves any changes to the properties file and, on
 * success, builds the device connection and starts the GUI's refresh cycle. The selected tab
 * decides the path: index 0 checks baud rate and COM port, and any other index checks the IP
 * address and port. Each validation failure returns early with the dialog still open. Only when
 * paramsOk is set does the code stop discovery, create the BcgDevice and dispose the dialog, which
 * releases the blocked showDialog call.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class StartListener implements ActionListener {

    private ConnectionDialog dialog;

    //==========================================================================
    //--------------------------------------------------------------------------
    StartListener(ConnectionDialog dialog, BCGDemoGUI gui) {
        this.dialog = dialog;
    }

    //--------------------------------------------------------------------------
    /**
     * Starts the execution of BCG demo GUI.
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        /* Denoted whether parameters are ok. */
        boolean paramsOk = false;

        /* Handle either serial or TCP connection depending on what is
		 * selected.
         */

        /* Get protocol type from properties. */
        BCGDemoGUI.setBinaryProtocol(dialog.gui, Boolean.valueOf(BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.use.binary.protocol")));

        // Index 0 is the USB tab added first in ConnectionDialog.
        if (dialog.connectionTabs.getSelectedIndex() == 0) {

            // These menu items are enabled only for a serial connection; the TCP path disables
            // them below.
            BCGDemoGUI.getResetTimestampItem(dialog.gui).setEnabled(true);
            BCGDemoGUI.getResetItem(dialog.gui).setEnabled(true);
            BCGDemoGUI.getTwoChModeItem(dialog.gui).setEnabled(true);
            /* TCP was used last time. */
            if (BCGDemoGUI.isTcp(dialog.gui)) {
                /* Set use TCP to false. */
                BCGDemoGUI.setTcp(dialog.gui, false);
                /* Update setting. */
                BCGDemoGUI.getProperties(dialog.gui).setProperty("demo.use.tcp", "false");
                // The file is written relative to the working directory, not the user's home. A
                // failed write is only printed, and the in-memory setting still applies for this
                // run.
                try (FileOutputStream output = new FileOutputStream("etc" + File.separator + "demo.properties")) {
                    BCGDemoGUI.getProperties(dialog.gui).store(output, null);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            /* Is the baud rate is in correct format? */
            int baudRate;
            try {
                // Only 115200 and 230400 are accepted. For example, 9600 shows an error, resets
                // the field to 230400 and returns, while abc throws the NumberFormatException
                // handled below.
                if (!((baudRate = Integer.parseInt(dialog.baudRateField.getText())) == 115200
                        || baudRate == 230400)) {
                    dialog.gui.showErrorDialog("Error", "Baud rate not supported");
                    dialog.baudRateField.setText("230400");
                    return;
                } else {
                    // The file is rewritten only when the accepted rate differs from the stored
                    // one.
                    if (!BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.serial.port.baud.rate").equals(dialog.baudRateField.getText())) {
                        BCGDemoGUI.getProperties(dialog.gui).setProperty("demo.serial.port.baud.rate", dialog.baudRateField.getText());
                        try (FileOutputStream output = new FileOutputStream("etc" + File.separator + "demo.properties")) {
                            BCGDemoGUI.getProperties(dialog.gui).store(output, null);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                dialog.gui.showErrorDialog("Error", nfe.getLocalizedMessage());
                return;
            }

            // The selected item is null when no port names were found, so there is nothing to
            // open.
            if (dialog.comPortCombo.getSelectedItem() == null) {
                dialog.gui.showErrorDialog("Error", "COM port not selected");
                return;
            }

            // The chosen port name is stored on the GUI for the serial connection built further
            // down.
            BCGDemoGUI.setSerialPort(dialog.gui, (String) dialog.comPortCombo.getSelectedItem());

            paramsOk = true;

        } else {

            /* IP address must be selected if automatic discovery is used. */
            if (!BCGDemoGUI.isStaticTcp(dialog.gui)) {
                // An index of -1 means no discovered node is selected yet; the listener returns
                // with only a log entry and shows no dialog.
                if (dialog.ipAddressCombo.getSelectedIndex() == -1) {
                    BCGDemoGUI.getLogger().severe("Cannot start demo GUI without IP address");
                    return;
                }
            } else {
                // Only a completely empty field is rejected here; other text is checked by
                // getByName below.
                if (dialog.ipAddressField.getText().equals("")) {
                    BCGDemoGUI.getLogger().severe("Cannot start demo GUI without IP address");
                    return;
                }
            }

            BCGDemoGUI.getResetTimestampItem(dialog.gui).setEnabled(false);
            BCGDemoGUI.getResetItem(dialog.gui).setEnabled(false);
            BCGDemoGUI.getTwoChModeItem(dialog.gui).setEnabled(false);

            /* TCP was not used last time. */
            if (!BCGDemoGUI.isTcp(dialog.gui)) {
                /* Set use TCP to true. */
                BCGDemoGUI.setTcp(dialog.gui, true);
                /* Update setting. */
                BCGDemoGUI.getProperties(dialog.gui).setProperty("demo.use.tcp", "true");
                try (FileOutputStream output = new FileOutputStream("etc" + File.separator + "demo.properties")) {
                    BCGDemoGUI.getProperties(dialog.gui).store(output, null);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            /* Always false when using TCP interface. */
            BCGDemoGUI.setBinaryProtocol(dialog.gui, false);

            try {
                String ipAddress;
                if (!BCGDemoGUI.isStaticTcp(dialog.gui)) {
                    // Discovered entries hold the address followed by a label in parentheses, such
                    // as host (label). The text before the first ( is trimmed to get the host.
                    String nodeName = (String) dialog.ipAddressCombo.getItemAt(dialog.ipAddressCombo.getSelectedIndex());
                    ipAddress = nodeName.substring(0, nodeName.indexOf("("));
                    ipAddress = ipAddress.trim();
                } else {
                    ipAddress = dialog.ipAddressField.getText();
                }
                // This resolves or validates the host; a failure jumps to the UnknownHostException
                // handler, and paramsOk stays false.
                InetAddress.getByName(ipAddress);
                try {
                    // The port is parsed only to validate it; the stored value is the field's
                    // original text joined to the host as host:port.
                    Integer.parseInt(dialog.portField.getText());
                    String connectionParams = ipAddress + ":" + dialog.portField.getText();
                    // The properties file is rewritten only when the new host:port pair differs
                    // from the saved one.
                    if (!BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.tcp.connection.params").equals(connectionParams)) {
                        BCGDemoGUI.getProperties(dialog.gui).setProperty("demo.tcp.connection.params", connectionParams);
                        try (FileOutputStream output = new FileOutputStream("etc" + File.separator + "demo.properties")) {
                            BCGDemoGUI.getProperties(dialog.gui).store(output, null);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                } catch (NumberFormatException nfe) {
                    dialog.gui.showErrorDialog("Error", nfe.getLocalizedMessage());
                    return;
                }

                paramsOk = true;

            } catch (UnknownHostException uhe) {
                dialog.gui.showErrorDialog("Error", "Unknown host: " + uhe.getLocalizedMessage());
            } catch (SecurityException se) {
                dialog.gui.showErrorDialog("Error", "Security error: " + se.getLocalizedMessage());
            }
        }

        // paramsOk is reached as true only after one of the two validation paths fully succeeded.
        if (paramsOk) {
            /* Shut down the background thread. */
            if (BCGDemoGUI.getDiscoveryThread(dialog.gui) != null) {
                BCGDemoGUI.getDiscoveryThread(dialog.gui).stopDiscovery();
                BCGDemoGUI.getDiscoveryThread(dialog.gui).interrupt();
            }

            /* Connection type: 1 for serial, 3 for TCP. */
            int bcgConnectionType = 1;
            // isTcp was updated above to match the selected tab, so it reliably chooses the
            // connection type here.
            if (BCGDemoGUI.isTcp(dialog.gui)) {
                bcgConnectionType = 3;
            }

            boolean binaryProtocol = BCGDemoGUI.isBinaryProtocol(dialog.gui);
            // The binary flag is the value from the properties for serial, but it was forced to
            // false on the TCP path.
            BCGDemoGUI.setBcgConnection(dialog.gui, new BcgDevice(
                    bcgConnectionType,
                    binaryProtocol,
                    BCGDemoGUI.getLogger()
            ));
            // Fixed retry and buffer settings are applied to the transport right after the device
            // is created, before the credentials are set.
            BCGDemoGUI.getBcgConnection(dialog.gui).getTransport().setRetryPolicy(10, 3000);
            BCGDemoGUI.getBcgConnection(dialog.gui).getTransport().setBufferSize(128);

            String username = BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.tcp.connection.user");
            String password = BCGDemoGUI.getProperties(dialog.gui).getProperty("demo.tcp.connection.password");

            // The credentials are copied straight from the properties; getProperty gives null for
            // any key that is not set.
            BCGDemoGUI.getBcgConnection(dialog.gui).username = username;
            BCGDemoGUI.getBcgConnection(dialog.gui).password = password;

            // Starting the refresh timer, showing progress and zeroing the wait counter all happen
            // before the dialog closes, so the main window is live as soon as showDialog returns.
            BCGDemoGUI.getRefreshTimer(dialog.gui).start();
            BCGDemoGUI.setProgressShown(dialog.gui, true);
            BCGDemoGUI.resetWaitCounter(dialog.gui, 0);

            /* Hide the connection dialog. */
            dialog.dispose();
        }
    }
}
