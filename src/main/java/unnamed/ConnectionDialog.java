/*
 * Builds the modal startup dialog where the user chooses a serial (USB) or TCP (WIFI) connection,
 * accepts a usage disclaimer, and then starts or exits. The constructor lays out the two tabs, the
 * disclaimer checkbox and the start and exit buttons, and fills the fields from the GUI's
 * properties. Button and checkbox events go to StartListener, ExitListener and DisclaimerListener,
 * which read this class's package-visible fields directly. In discovery mode, startSearch launches
 * a thread that fills the address combo; in static mode a plain text field is used instead.
 * showDialog blocks until one of the listeners disposes the dialog.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Only one of ipAddressField and ipAddressCombo is created, depending on the static TCP flag, so
 * code that reads either one must check the same flag first.
 */
public final class ConnectionDialog extends JDialog {

    /**
     * Text field for entering IP address. Shown only if static TCP setting is
     * used.
     */
    JTextField ipAddressField;

    /**
     * Selection for available IP addresses. Shown in case of automatic TCP
     * discovery.
     */
    JComboBox ipAddressCombo;

    /**
     * Text field for reading port number.
     */
    JTextField portField;

    /**
     * Selection for available ComPorts.
     */
    JComboBox comPortCombo;

    /**
     * Text field for baud rate
     */
    JTextField baudRateField;

    /**
     * Exit button.
     */
    private JButton exitButton;

    /**
     * Start button.
     */
    JButton startButton;

    /**
     * Font for labels etc.
     */
    private Font font;

    /**
     * Tabbed panel.
     */
    JTabbedPane connectionTabs;

    /**
     * Check box for the disclaimer.
     */
    private JCheckBox agreeCheckBox;

    /**
     * Link to parent
     */
    final BCGDemoGUI gui;

    //==========================================================================
    //--------------------------------------------------------------------------
    public ConnectionDialog(BCGDemoGUI gui) {
        // The third argument, true, makes the dialog modal, so setVisible in showDialog blocks the
        // caller until StartListener or ExitListener disposes the dialog.
        super(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getTitleTextOf(gui), true);

        this.gui = gui;

        this.setTitle(BCGDemoGUI.getTitleTextOf(gui));
        this.setIconImage(BCGDemoGUI.getAppIcon());

        /* Create Swing components */
        font = new Font("serif", Font.PLAIN, 20);
        // Root panel for the dialog; its GroupLayout stacks the label, the tabs, the disclaimer
        // and the buttons in one centered column.
        JPanel mainPanel = new JPanel();

        /* Create tab panes. */
        connectionTabs = new JTabbedPane(JTabbedPane.TOP);
        connectionTabs.setBackground(BCGDemoGUI.getBackgroundColor(gui));
        connectionTabs.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        connectionTabs.setFont(font);
        // Tab order matters: StartListener treats selected index 0 as the serial connection and
        // any other index as TCP, and the end of the constructor selects index 1 when TCP was used
        // last time.
        connectionTabs.addTab(" USB ", null, createSerialPanel(), null);
        connectionTabs.addTab(" WIFI ", null, createTcpPanel(), null);

        /* Disclaimer */
        agreeCheckBox = new JCheckBox(BCGDemoGUI.getBundle(gui).getString("Agree_text"));
        agreeCheckBox.setFont(font);
        // The listener is registered before the stored-agreement check below, so setSelected(true)
        // there fires it once; it finds the marker file present and only enables the start button
        // again.
        agreeCheckBox.addItemListener(new DisclaimerListener(this, gui));

        JPanel disclaimerPanel = new JPanel();
        disclaimerPanel.setLayout(new BoxLayout(disclaimerPanel, BoxLayout.Y_AXIS));
        JPanel textPanel = new JPanel();
        JTextPane disclaimerText = new JTextPane();
        // The text pane takes the panel's background so the disclaimer reads as a label and not as
        // an edit box.
        disclaimerText.setBackground(disclaimerPanel.getBackground());
        StyledDocument doc = disclaimerText.getStyledDocument();
        SimpleAttributeSet left = new SimpleAttributeSet();
        StyleConstants.setAlignment(left, StyleConstants.ALIGN_LEFT);
        // The attributes are applied while the document is still empty, with length 0, and the
        // same attribute set is passed again to insertString so the inserted text is left aligned.
        doc.setParagraphAttributes(0, doc.getLength(), left, false);
        String text = "This software may only be used for technical evaluation and\n"
                + "testing of the Contoso BCG sensor products, and any medical\n"
                + "or commercial use (such as but not limiting to, diagnosis of\n"
                + "disease or other conditions or in the cure, mitigation,\n"
                + "treatment, or prevention of disease) is strictly prohibited.";
        try {
            // Offset 0 is valid in an empty document, so the catch branch only prints a stack
            // trace and the dialog is still built.
            doc.insertString(0, text, left);

        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }

        textPanel.add(disclaimerText);
        disclaimerPanel.add(textPanel);

        JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        checkPanel.add(agreeCheckBox);
        disclaimerPanel.add(checkPanel);

        JLabel connectionTypeLabel = new JLabel(BCGDemoGUI.getBundle(gui).getString("Connection_type_label"));
        connectionTypeLabel.setFont(font);

        startButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Start_button_text"));
        startButton.setFont(font);
        // The agreement marker lives at <user.home>/<app name>_<app version>.props and must match
        // the path DisclaimerListener builds; its existence alone, not its content, means the
        // disclaimer was accepted earlier.
        File props = new File(System.getProperty("user.home") + File.separator + BCGDemoGUI.getAppName(gui) + "_" + BCGDemoGUI.getAppVersion(gui) + ".props");
        if (!props.exists()) {
            // Without the marker, start stays disabled until the user ticks the checkbox, so the
            // dialog can only be left through exit.
            startButton.setEnabled(false);
        } else {
            startButton.setEnabled(true);
            // With a marker from an earlier run, the box is pre-ticked and start is usable at
            // once.
            agreeCheckBox.setSelected(true);
        }
        exitButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Exit_button_text"));
        exitButton.setFont(font);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(startButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(exitButton);

        /*
		 * Create the layout
         */
        GroupLayout layout = new GroupLayout(mainPanel);
        // The automatic gaps add default spacing between components and around the panel edges, so
        // no explicit gaps are needed in this layout.
        mainPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Create a sequential group for the horizontal axis  
        GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();

        // The center we specify a row that contains the the form
        GroupLayout.ParallelGroup group = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
        // Every component uses its preferred size in a single centered column, so the dialog width
        // follows its widest row, usually the tabs or the disclaimer.
        group.addComponent(connectionTypeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        group.addComponent(connectionTabs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        group.addComponent(disclaimerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        group.addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        hGroup.addGroup(group);

        // Set the horizontal group
        layout.setHorizontalGroup(hGroup);

        // Create a sequential group for the vertical axis 
        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();

        //row 0: connectionTypeLabel
        GroupLayout.ParallelGroup row0Vertical = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        // The vertical sequence places four rows in order: label, tabs, disclaimer and buttons;
        // each row holds a single component.
        row0Vertical.addComponent(connectionTypeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup.addGroup(row0Vertical);

        //row 1: connectionTabs
        GroupLayout.ParallelGroup row1Vertical = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        row1Vertical.addComponent(connectionTabs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup.addGroup(row1Vertical);

        //row 2: disclaimerPanel
        GroupLayout.ParallelGroup row2Vertical = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        row2Vertical.addComponent(disclaimerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup.addGroup(row2Vertical);

        //row 3: buttonPanel = start, exit
        GroupLayout.ParallelGroup row3Vertical = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        row3Vertical.addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup.addGroup(row3Vertical);

        // Set the vertical group
        layout.setVerticalGroup(vGroup);

        // Add the main panel
        this.add(mainPanel);

        /* User can escape the dialog only with start or exit button. */
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        /* The dimensions of the dialog cannot be changed. */
        this.setResizable(false);

        /* Packs the window based on the layout defined. */
        this.pack();

        /* Set position to the middle of the main frame. */
        this.setLocationRelativeTo(BCGDemoGUI.getFrame(gui));

        /* Register listeners. */
        this.startButton.addActionListener(new StartListener(this, gui));

        /* Register listeners. */
        this.exitButton.addActionListener(new ExitListener(this, gui));

        /* Give focus to the start button. */
        startButton.requestFocus();

        /* Select last used tab */
        if (Boolean.valueOf(BCGDemoGUI.getProperties(gui).getProperty("demo.use.tcp"))) {
            // Boolean.valueOf returns false for a missing value or any text other than true,
            // ignoring case, so the USB tab stays selected by default.
            this.connectionTabs.setSelectedIndex(1);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Starts the background thread for the IP address selection.
     */
    public final void startSearch() {
        // The thread is stored on the GUI so that StartListener and ExitListener can later stop
        // and interrupt it. It receives the address combo, which exists only when static TCP is
        // off.
        BCGDemoGUI.setDiscoveryThread(gui, new SsdpDiscoveryThread(gui, this.ipAddressCombo));
        BCGDemoGUI.getDiscoveryThread(gui).start();

        // The wait cursor is set on the dialog while discovery runs; this method does not restore
        // it.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    //--------------------------------------------------------------------------
    /**
     * Serial communication panel.
     */
    private JPanel createSerialPanel() {
        /* Parent panel to return out of this. */
        JPanel serialCommPanel = new JPanel();

        /* Load port values. */
        try {
            // Port names come from LoopbackTransport. A missing or misplaced native serial library
            // surfaces as the UnsatisfiedLinkError caught below.
            String[] ports = LoopbackTransport.getPortNames();
            comPortCombo = new JComboBox(ports);
            comPortCombo.setFont(font);
        } catch (java.lang.UnsatisfiedLinkError e) {
            /* This is thrown if jSSC library is wrongly placed. */
            JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(gui), "jSSC library not found. Make sure that the installation path does not contain any special characters!", "Error", JOptionPane.ERROR_MESSAGE);
            // Without the native library the serial tab cannot work, so the user is told and the
            // application exits.
            gui.exit(false);
        }

        /* Label for COM ports. */
        JLabel comPortLabel = new JLabel(BCGDemoGUI.getBundle(gui).getString("Com_port_label"));
        comPortLabel.setFont(font);

        /* Label for baud rate. */
        JLabel baudRateLabel = new JLabel(BCGDemoGUI.getBundle(gui).getString("Baud_rate_label"));
        baudRateLabel.setFont(font);

        /* Field for baud rate. */
        String bRate = "230400";
        try {
            // The property value replaces the 230400 default; StartListener later accepts only
            // 115200 or 230400 from this field.
            bRate = BCGDemoGUI.getProperties(gui).getProperty("demo.serial.port.baud.rate");
        } catch(Exception e) {
            gui.showErrorDialog("Error", "Inalid baud rate number found from the properties");
        }
        baudRateField = new JTextField(bRate);
        baudRateField.setFont(font);

        /* Add components in this order:
             * 1. Label for COM port.
             * 2. Field for selecting COM port.
             * 3. Label for baud rate.
             * 4. Field for annotating baud rate. 
         */
        GroupLayout layout = new GroupLayout(serialCommPanel);
        // Two columns: labels 150 px wide, a 20 px gap, then the combo and field 250 px wide, with
        // a 20 px gap between the two rows.
        serialCommPanel.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Horizontal leading edge of the layout for the port labels 
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(comPortLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addComponent(baudRateLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                )
                .addGap(20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(comPortCombo, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                        .addComponent(baudRateField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                )
        );

        // Vertical rows for the labels and fields
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(comPortLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(comPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addGap(20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(baudRateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(baudRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
        );

        // Group the sizes of horizontal elements
        layout.linkSize(SwingConstants.HORIZONTAL, comPortLabel, baudRateLabel);
        // Linking sizes gives the COM combo and the baud field the same width, even when their
        // natural widths differ.
        layout.linkSize(SwingConstants.HORIZONTAL, comPortCombo, baudRateField);

        return serialCommPanel;
    }

    //--------------------------------------------------------------------------
    /**
     * TCP communication panel.
     */
    private JPanel createTcpPanel() {
        /* Parent panel to return out of this. */
        JPanel tcpCommPanel = new JPanel();

        // A one-element array holding the fallback host; it is overwritten when the configured
        // value passes validation.
        String[] ipAddress = {"192.168.0.3"};
        String[] split;
        String port;
        String params = BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params");
        // The stored value must be exactly host:port. Text with three parts, or with no colon,
        // falls back to the default pair, which is also written back into the in-memory
        // properties.
        if ((split = params.split(":")).length != 2) {
            BCGDemoGUI.getLogger().severe("Invalid format for IP address and port");
            BCGDemoGUI.getProperties(gui).setProperty("demo.tcp.connection.params", "192.168.0.3:8080");
            ipAddress[0] = "192.168.0.3";
            port = "8080";
        } else {
            try {
                // getByName checks the host part and may perform a name lookup; parseInt rejects a
                // non-numeric port. Either failure resets to the defaults, the same way a
                // malformed string does.
                InetAddress.getByName(split[0]);
                Integer.parseInt(split[1]);
                ipAddress[0] = split[0];
                port = split[1];
            } catch (UnknownHostException uhe) {
                BCGDemoGUI.getLogger().severe(uhe.getLocalizedMessage());
                BCGDemoGUI.getProperties(gui).setProperty("demo.tcp.connection.params", "192.168.0.3:8080");
                ipAddress[0] = "192.168.0.3";
                port = "8080";
            } catch (NumberFormatException nfe) {
                BCGDemoGUI.getLogger().severe(nfe.getLocalizedMessage());
                BCGDemoGUI.getProperties(gui).setProperty("demo.tcp.connection.params", "192.168.0.3:8080");
                ipAddress[0] = "192.168.0.3";
                port = "8080";
            }
        }

        /* Label for IP address. */
        JLabel ipAddressLabel = new JLabel(BCGDemoGUI.getBundle(gui).getString("TCP_address_label"));
        ipAddressLabel.setFont(font);

        /* Text field or selection for IP address. */
        if (BCGDemoGUI.isStaticTcp(gui)) {
            // In static mode the field is prefilled with the configured or fallback host, and the
            // user may edit it.
            ipAddressField = new JTextField(ipAddress[0]);
            ipAddressField.setFont(font);
        } else {
            // In discovery mode the combo starts empty and is filled later by the thread started
            // in startSearch.
            ipAddressCombo = new JComboBox();
            ipAddressCombo.setFont(font);

        }
        /* Label for port. */
        JLabel portNumberLabel = new JLabel(BCGDemoGUI.getBundle(gui).getString("Port_number_label"));
        portNumberLabel.setFont(font);

        /* Annotator for port number. */
        portField = new JTextField(port);
        portField.setFont(font);
        // The port field is disabled, so the port always comes from the properties or the fallback
        // value and is never typed by the user.
        portField.setEnabled(false);

        /* Add components in this order:
             * 1. Label for IP address.
             * 2. Field for annotating IP address.
             * 3. Label for port number.
             * 4. Field for annotating port.
         */
        GroupLayout layout = new GroupLayout(tcpCommPanel);
        tcpCommPanel.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // The two branches build the same two-row grid: labels 150 px, fields 250 px, a 10 px row
        // gap. They differ only in whether the combo or the text field is placed as the address
        // component.
        if (!BCGDemoGUI.isStaticTcp(gui)) {
            // Horizontal leading edge of the layout for the port labels 
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portNumberLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGap(20)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressCombo, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                    )
            );

            // Vertical rows for the ip address and port
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(ipAddressCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGap(10)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(portNumberLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
            );

            // Group the sizes of horizontal elements
            layout.linkSize(SwingConstants.HORIZONTAL, ipAddressLabel, portNumberLabel);
            layout.linkSize(SwingConstants.HORIZONTAL, ipAddressCombo, portField);
        } else {
            // Horizontal leading edge of the layout for the port labels 
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portNumberLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGap(20)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portField, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                    )
            );

            // Vertical rows for the ip address and port
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ipAddressLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(ipAddressField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
                    .addGap(10)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(portNumberLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
            );

            // Group the sizes of horizontal elements
            layout.linkSize(SwingConstants.HORIZONTAL, ipAddressLabel, portNumberLabel);
            // Linking keeps the address field and the port field the same width, as the combo
            // branch does above.
            layout.linkSize(SwingConstants.HORIZONTAL, ipAddressField, portField);

        }
        // The caller adds this panel as the second tab, labelled WIFI.
        return tcpCommPanel;
    }

    //--------------------------------------------------------------------------
    /**
     * Shows the dialog.
     * @return null
     */
    public final String showDialog() {
        // Because the dialog is modal, this call returns only after a listener disposes it; the
        // return value is always null.
        this.setVisible(true);
        return null;
    }
}
