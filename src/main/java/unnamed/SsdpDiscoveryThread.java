/*
 * Searches the local IPv4 networks for nodes by broadcasting a JSON discover datagram from each
 * usable interface address and collecting JSON notify replies. Each accepted reply is parsed for
 * hostname, ip and mac, checked against the sender's address, and added once to the shared combo
 * box on the event thread as "ip (hostname)". A volatile stop flag ends all loops; stopDiscovery,
 * socket errors, or the final timeout after a node was found can set it. After the interface loop
 * ends, it queues DiscoveryFinishedTask, which may start a new search.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.TrayIcon;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * SSDP discovery thread used to search BCG nodes. The search is done by sending a broadcast message to the
 * network and listening for node replies.
 */
public final class SsdpDiscoveryThread extends Thread
{
    /**
     * Package-visible because DiscoveryFinishedTask and SearchRestartTask read it to check the
     * selection and to hand it to the next search thread.
     */
    JComboBox comboBox;
    /**
     * Volatile so that a write made by a thread calling stopDiscovery is seen by the loop checks
     * inside run.
     */
    private volatile boolean stopRequested = false;

    final BCGDemoGUI gui;

    public SsdpDiscoveryThread(BCGDemoGUI gui, JComboBox comboBox)
    {
        this.gui = gui;
        this.comboBox = comboBox;
    }

    @Override
    public final void run()
    {
        BCGDemoGUI.getTrayNotifier(this.gui).displayMessage(BCGDemoGUI.getAppName(this.gui), "Starting SSDP dicovery", TrayIcon.MessageType.INFO);
        BCGDemoGUI.getLogger().info("Starting SSDP dicovery");

        // Broadcast address for the discover message
        InetAddress broadCastAddress = null;
        Enumeration<NetworkInterface> networkInterfaces = null;
        int oldTimeout = -1;

        // demo.udp.port is the local port each socket binds to, and demo.ssdp.timeout is the
        // receive timeout in milliseconds for each wait; both must be decimal ints.
        int udpServerPortNumber = Integer.parseInt(BCGDemoGUI.getProperties(this.gui).getProperty("demo.udp.port"));
        int ssdpResponseTimeout = Integer.parseInt(BCGDemoGUI.getProperties(this.gui).getProperty("demo.ssdp.timeout"));

        // nodeFound lets the last timeout end the whole search. interfaceDone is never cleared
        // once set, so after the first node no further address on this interface or any later one
        // is tried.
        boolean nodeFound = false;
        boolean interfaceDone = false;

        try
        {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (final SocketException socketException)
        {
            BCGDemoGUI.getLogger().severe("SSDP error: " + socketException.getLocalizedMessage());
            // Returns without queuing DiscoveryFinishedTask, so no restart and no cursor reset
            // follow.
            return;
        }

        // Test each interface card
        while (networkInterfaces.hasMoreElements() && !stopRequested)
        {
            NetworkInterface network = networkInterfaces.nextElement();

            try
            {
                // Loopback, down and virtual interfaces are skipped, as is any interface whose
                // checks throw SocketException.
                if (network.isLoopback() || !network.isUp() || network.isVirtual())
                {
                    // skip unusable interfaces
                    BCGDemoGUI.getLogger().info("Skipping " + network.getDisplayName());
                    continue;
                }
            }
            catch (final SocketException socketException)
            {
                BCGDemoGUI.getLogger().severe("SSDP error: " + socketException.getLocalizedMessage());
                continue;
            }

            BCGDemoGUI.getLogger().info("Processing interface card " + network.getDisplayName());

            Enumeration<InetAddress> inetAddresses = network.getInetAddresses();

            // Test each IP that belongs to a card
            while (inetAddresses.hasMoreElements() && !stopRequested && !interfaceDone)
            {
                InetAddress inetAddress = inetAddresses.nextElement();

                String ipAddressString = inetAddress.getHostAddress();

                // A dotted host address is taken as IPv4; IPv6 forms such as fe80::1 have no dot
                // and are skipped.
                if (ipAddressString.contains("."))// only IPv4 support
                {
                    BCGDemoGUI.getLogger().info("Searching with interface " + network.getDisplayName() + " IP " + ipAddressString);
                }
                else
                {
                    continue;
                }

                // Create a UDP socket bound to the local address for broadcast access
                DatagramSocket socket;

                try
                {
                    // Each address gets its own socket bound to it and to the configured port; if
                    // binding fails, for example because the port is in use, the next address is
                    // tried.
                    socket = new DatagramSocket(udpServerPortNumber, inetAddress);
                    socket.setBroadcast(true);
                }
                catch (final SocketException se)
                {
                    BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: " + se.getLocalizedMessage());
                    continue;
                }

                // Retry while search attempts remain
                int ssdpSearchRetries = 5;
                // Five attempts per address. Each attempt broadcasts once and then keeps reading
                // replies until no datagram arrives within ssdpResponseTimeout, so an attempt ends
                // only through an exception or the stop flag.
                while (ssdpSearchRetries > 0)
                {
                    try
                    {
                        // Send a discover message to the broadcast address.
                        String discoverMessage = "{\"type\":\"SCS-DISCOVER\"}";
                        byte[] dataUDP = discoverMessage.getBytes();

                        try
                        {
                            broadCastAddress = InetAddress.getByName("255.255.255.255");
                            DatagramPacket messageOut = new DatagramPacket(dataUDP, dataUDP.length, broadCastAddress, 2000);

                            // A failed send is only logged, and the attempt still waits for
                            // replies.
                            socket.send(messageOut);
                        }
                        catch (final Exception socketException)
                        {
                            BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: " + socketException.getLocalizedMessage());
                        }

                        // setSoTimeout makes receive throw SocketTimeoutException after that many
                        // milliseconds without a datagram, which is how each attempt normally
                        // ends.
                        oldTimeout = socket.getSoTimeout();
                        socket.setSoTimeout(ssdpResponseTimeout);

                        // wait for the response
                        while (!stopRequested)
                        {
                            // A fresh 15000-byte buffer for each datagram; a longer datagram is
                            // truncated to it.
                            byte[] buffer = new byte[15000];

                            DatagramPacket messageIn = new DatagramPacket(buffer, buffer.length);

                            socket.receive(messageIn);

                            // Checked again after receive returns, so a datagram that arrives
                            // after a stop request is not processed.
                            if (stopRequested)
                            {
                                break;
                            }

                            // getData returns the whole buffer. The unused zero bytes decode to
                            // NUL characters, which trim removes along with surrounding
                            // whitespace. Decoding uses the platform default charset.
                            String receivedData = new String(messageIn.getData()).trim();

                            // Only datagrams that start with this exact prefix, with no spaces,
                            // are parsed; all others are ignored.
                            if (receivedData.startsWith("{\"type\":\"SCS-NOTIFY\",\"hostname\":\""))
                            {
                                BCGDemoGUI.getLogger().info(getClass().getName() + "Broadcast response from BCG node: " + messageIn.getAddress().getHostAddress());

                                // received IP address of the sender
                                String sendingIP = messageIn.getAddress().getHostAddress();

                                try
                                {
                                    // parsing starts from the beginning of the data incoming from the node
                                    // the data is quite regular but this will surely break at some point of time
                                    int hostnameIndex = receivedData.indexOf("hostname");

                                    if (hostnameIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: No hostname in notification message");
                                        // continue returns to the receive loop for the next
                                        // datagram, not to the next attempt or address.
                                        continue;
                                    }

                                    // Skips the 8 letters of hostname plus the three characters
                                    // quote, colon, quote, landing on the value's first character;
                                    // in "hostname":"n1" the index moves from the h to the n.
                                    hostnameIndex += 11;

                                    int nameEndIndex = receivedData.indexOf("\"", hostnameIndex);

                                    if (nameEndIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: Failed to find end of hostname in notification message");
                                        continue;
                                    }

                                    String deviceName = receivedData.substring(hostnameIndex, nameEndIndex);
                                    // The ip key is searched only after the hostname value, so a
                                    // hostname that contains the letters ip does not match it.
                                    int ipIndex = receivedData.indexOf("ip", nameEndIndex);

                                    if (ipIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: No IP address in notification message");
                                        continue;
                                    }

                                    // The 2 letters of ip plus quote, colon, quote.
                                    ipIndex += 5;

                                    int ipEndIndex = receivedData.indexOf("\"", ipIndex);

                                    if (ipEndIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: Failed to find end of IP address in notification message");
                                        continue;
                                    }

                                    String ipAddressStr = receivedData.substring(ipIndex, ipEndIndex);

                                    // The advertised ip must equal the datagram's source address,
                                    // so a reply that names another host is rejected.
                                    if (!ipAddressStr.equals(sendingIP))
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: Notification message IP address did not match to UDP message IP address");
                                        continue;

                                    }

                                    int macIndex = receivedData.indexOf("mac");

                                    if (macIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: No MAC address in notification message");
                                        continue;
                                    }

                                    // The 3 letters of mac plus quote, colon, quote. The key
                                    // itself is searched from the start of the text, not after the
                                    // ip value.
                                    macIndex += 6;

                                    int macEndIndex = receivedData.indexOf("\"", macIndex);

                                    if (macEndIndex == -1)
                                    {
                                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: Failed to find end of MAC address in notification message");
                                        continue;
                                    }

                                    String macAddress = receivedData.substring(macIndex, macEndIndex);

                                    String nodeName = ipAddressStr + " (" + deviceName + ")";

                                    BCGDemoGUI.getLogger().info("Found BCG node: " + nodeName + ", MAC: " + macAddress);

                                    // Add the node to the combo box list on the event thread
                                    // Check that the item has not already been added to the list
                                    SwingUtilities.invokeLater(() ->
                                    {
                                        // Swing components are not thread-safe, which is why the
                                        // update is handed to the event thread. Queued runnables
                                        // run in order, so several queued additions of one name
                                        // still see each other's results.
                                        boolean isAdditionAllowed = true;

                                        for (int itemIndex = 0; itemIndex < this.comboBox.getItemCount(); itemIndex++)
                                        {
                                            Object comboBoxEntry = this.comboBox.getItemAt(itemIndex);

                                            if (comboBoxEntry.equals(nodeName))
                                            {
                                                isAdditionAllowed = false;

                                            }
                                        }

                                        if (isAdditionAllowed)
                                        {
                                            this.comboBox.addItem(nodeName);
                                        }
                                    });

                                    // Indicate that we found a BCG node
                                    nodeFound = true;
                                    // Both flags are read later: interfaceDone once this address's
                                    // attempts are over, and nodeFound when an attempt times out.
                                    interfaceDone = true; // skipping further local IP searches

                                }
                                catch (final IndexOutOfBoundsException indexOutOfBoundsException)
                                {
                                    BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: " + indexOutOfBoundsException.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    // Timeout
                    catch (final SocketTimeoutException  e)
                    {
                        // SSDP response timeout. If a node was already found and this was the last attempt,
                        // stop the search process.
                        if (nodeFound && ssdpSearchRetries == 1)
                        {
                            // Setting the flag ends the address and interface loops; the retry
                            // loop ends on its own because this was its last pass.
                            stopRequested = true;
                            BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP timeout error, ending search for nodes..");
                        }
                        else
                        {
                            BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP timeout error..");
                        }
                    }
                    catch (final SocketException socketException)
                    {
                        // SocketException and SocketTimeoutException are subtypes of IOException,
                        // so their catches must come before the IOException catch; Java rejects a
                        // subclass catch that follows its superclass.
                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP socket error: " + socketException.getLocalizedMessage());
                        stopRequested = true;
                    }
                    // I/O exception
                    catch (final IOException exception)
                    {
                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP I/O error: " + exception.getLocalizedMessage());
                        stopRequested = true;
                    }

                    // Decremented after every attempt, whatever ended it, so an address gets at
                    // most five broadcasts.
                    ssdpSearchRetries--;
                }

                if (oldTimeout != -1)
                {
                    try
                    {
                        socket.setSoTimeout(oldTimeout);
                    }

                    catch (final SocketException socketException)
                    {
                        BCGDemoGUI.getLogger().severe(ipAddressString + " SSDP error: " + socketException.getLocalizedMessage());
                    }
                }

                // Closing releases the bound port, so the next address or a restarted search can
                // bind the same port.
                socket.close();
            }
        }

        BCGDemoGUI.getTrayNotifier(this.gui).displayMessage(BCGDemoGUI.getAppName(this.gui), "SSDP dicovery completed", TrayIcon.MessageType.INFO);

        BCGDemoGUI.getLogger().info("SSDP dicovery completed");

        // Also reached after a stop request. The task runs on the event thread and either starts a
        // new search or restores the connection dialog's cursor.
        SwingUtilities.invokeLater(new DiscoveryFinishedTask(this));
    }

    /**
     * Only raises the flag; a thread blocked in receive notices it after the next datagram or
     * timeout, which can take up to ssdpResponseTimeout.
     */
    public final void stopDiscovery()
    {
        stopRequested = true;
    }
}
