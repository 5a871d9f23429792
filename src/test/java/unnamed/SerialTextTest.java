/*
 * Runs the USB jobs of the program with the text protocol against a StandIn node linked through
 * socat. Its static connect, startWithTheNodesPort and backToBcgMode are also used by
 * SerialBinaryTest, so both protocols connect the same way. That sequence starts the program,
 * picks StandIn.PORT in the connection dialog, starts on the USB tab and waits for the 72 label.
 * Each test gets a fresh node in startNode, and stopAll stops the program, if it was started, and
 * the node.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The USB jobs with the text protocol, against the stand-in node on a socat pty pair.
 */
public class SerialTextTest {
    /**
     * The node's header line, which the program shows as the answer to Query version and also to
     * Reset in this protocol.
     */
    static final String HEADER = "BCG Sensor BSN-standin FW 2.1.0";

    private StandIn node;
    private BCGDemoGUI gui;

    @Before
    public void startNode() throws Exception {
        Gui.prepare("demo.use.tcp=false", "demo.use.binary.protocol=false");
        // Uses the same pty end as the binary test but without --binary, so the node talks text.
        node = new StandIn(WifiTest.LINES, "--serial", "/tmp/bsn-tty");
    }

    @After
    public void stopAll() throws Exception {
        if (gui != null) {
            Gui.stop(gui);
        }
        node.close();
    }

    /**
     * Starts the program and connects to the stand-in's port at the baud rate of etc/ (230400).
     */
    static BCGDemoGUI connect() throws Exception {
        BCGDemoGUI gui = Gui.start();
        startWithTheNodesPort();
        // 72 is the second value of the first line the node plays, so its label shows that data is
        // arriving and being parsed.
        Gui.waitFor(() -> Gui.label(gui, "72"));
        return gui;
    }

    /**
     * Chooses the stand-in's port in the showing connection dialog and starts.
     */
    static void startWithTheNodesPort() throws Exception {
        // Waits for the dialog because it shows both at start and after File > Connection, which
        // is how SerialBinaryTest reconnects through this method.
        ConnectionDialog dialog = Gui.waitFor(() -> Gui.visible(ConnectionDialog.class));
        Gui.onEdt(() -> {
            dialog.comPortCombo.setSelectedItem(StandIn.PORT);
            return null;
        });
        // Gui.connect is given the USB tab's title with its surrounding spaces, exactly as
        // StartTest finds it.
        Gui.connect(" USB ");
    }

    /**
     * Mode &gt; BCG, then waits until new values replace the last one.
     */
    static void backToBcgMode(BCGDemoGUI gui) throws Exception {
        Gui.click(Gui.menuItem(gui, "Mode", "BCG"));
        // Waits for the chart panel first, so the label cleared below belongs to the BCG view.
        Gui.waitFor(() -> BCGDemoGUI.getChartPanel(gui).isShowing());
        Gui.onEdt(() -> {
            // The label is found by its text and may be absent when another value is showing;
            // clearing it makes the wait below pass only once a new frame writes 72 again.
            if (Gui.label(gui, "72") != null) {
                Gui.label(gui, "72").setText("");
            }
            return null;
        });
        Gui.waitFor(() -> Gui.label(gui, "72"));
    }

    @Test
    public void portListAndInputChecks() throws Exception {
        gui = Gui.start();
        ConnectionDialog dialog = Gui.visible(ConnectionDialog.class);
        Gui.onEdt(() -> {
            // Tab 0 is the USB tab, and 9600 is a rate that the program refuses.
            dialog.connectionTabs.setSelectedIndex(0);
            dialog.baudRateField.setText("9600");
            return null;
        });
        AbstractButton start = Gui.find(dialog, AbstractButton.class, "Start");
        // Start stays disabled until the disclaimer box is ticked, as StartTest checks.
        Gui.click(Gui.find(dialog, AbstractButton.class, "I agree"));
        Gui.waitFor(start::isEnabled);
        Gui.click(start);
        assertEquals("Baud rate not supported", Gui.closeMessage());
        // After the refusal the field is reset to 230400, the rate that connect relies on.
        assertEquals("230400", dialog.baudRateField.getText());

        Gui.onEdt(() -> {
            // Index -1 leaves no port chosen; Start must refuse that and keep the dialog open.
            dialog.comPortCombo.setSelectedIndex(-1);
            return null;
        });
        Gui.click(start);
        assertEquals("COM port not selected", Gui.closeMessage());
        assertTrue(dialog.isShowing());

        Gui.onEdt(() -> {
            dialog.comPortCombo.setSelectedItem(StandIn.PORT);
            return null;
        });
        // The selection holding StandIn.PORT shows that the dialog accepted the pty link as a
        // port.
        assertEquals(StandIn.PORT, dialog.comPortCombo.getSelectedItem());
    }

    @Test
    public void connectShowsTheNodesValues() throws Exception {
        gui = connect();
        Gui.waitFor(() -> Gui.label(gui, "45") != null && Gui.label(gui, "Ok signal level") != null);
    }

    @Test
    public void rawModeAndBack() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Mode", "Raw data"));
        Gui.waitFor(() -> BCGDemoGUI.getRawChart(gui).isShowing() && !BCGDemoGUI.isBcgMode());
        backToBcgMode(gui);
    }

    @Test
    public void queryVersionShowsTheHeader() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Query version"));
        assertEquals(HEADER, Gui.closeMessage());
    }

    @Test
    public void resetShowsTheHeaderAndResetTimestampRestartsIt() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Reset"));
        assertEquals(HEADER, Gui.closeMessage());

        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        // Storing runs about eight seconds, with the timestamp reset after the first 5.5, so the
        // file should show exactly one drop in timestamps.
        Thread.sleep(5500);
        Gui.click(Gui.menuItem(gui, "Tools", "Reset timestamp"));
        Thread.sleep(2500);
        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        Gui.waitFor(() -> BCGDemoGUI.getOutputWriter(gui) == null);
        List<String> lines = Files.readAllLines(new File("data").listFiles()[0].toPath(), StandardCharsets.US_ASCII);
        int drops = 0;
        // Each line whose timestamp is below the previous one counts as a drop. For example, 5, 6,
        // 0, 1 gives one drop at 0, and the value after a drop must be at most 1.
        for (int i = 1; i < lines.size(); i++) {
            if (timestamp(lines.get(i)) < timestamp(lines.get(i - 1))) {
                drops++;
                assertTrue(lines.toString(), timestamp(lines.get(i)) <= 1);
            }
        }
        assertEquals(lines.toString(), 1, drops);
    }

    /**
     * The timestamp is the integer before the first comma; a line without a comma makes substring
     * throw.
     */
    private static int timestamp(String line) {
        return Integer.parseInt(line.substring(0, line.indexOf(',')));
    }

    @Test
    public void calibrationFollowsTheProgressAndWarnsOfPhase2First() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase 2"));
        assertEquals("WARNING: Calibrate empty bed first.", Gui.closeMessage());
        // Phase 2 before phase 1 only warns, and the test waits for command state 0 before
        // choosing phase 1.
        Gui.waitFor(() -> BCGDemoGUI.getCommandState(gui) == 0);

        Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase 1"));
        // While phase 1 runs, the program holds a progress monitor and shows a dialog titled
        // Progress...; closing the end message follows.
        Gui.waitFor(() -> BCGDemoGUI.getProgressMonitor(gui) != null
                && Gui.visible(JDialog.class) != null
                && Gui.visible(JDialog.class).getTitle().equals("Progress..."));
        assertEquals("END: Calibration phase 1 completed", Gui.closeMessage());
        Gui.waitFor(() -> BCGDemoGUI.getCommandState(gui) == 0);
    }

    @Test
    public void parametersReadWriteAndReset() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Parameters"));
        ParametersDialog dialog = Gui.waitFor(() -> Gui.visible(ParametersDialog.class));
        List<JTextField> fields = Gui.findAll(dialog, JTextField.class);
        // Text mode shows five fields: the defaults 150,400,1000,900,20000,25 appear as
        // 25,150,400,1000,20000, with the last value first and 900 not shown.
        Gui.waitFor(() -> WifiTest.texts(fields).equals("25,150,400,1000,20000"));

        Gui.onEdt(() -> {
            fields.get(1).setText("151");
            fields.get(4).setText("20100");
            return null;
        });
        writeAndReadBack(dialog, fields, "25,151,400,1000,20100");

        // Reset brings back the defaults with no message to close, unlike the binary and WiFi
        // runs.
        Gui.click(Gui.find(dialog, AbstractButton.class, "Reset"));
        Gui.waitFor(() -> WifiTest.texts(fields).equals("25,150,400,1000,20000"));
        Gui.click(Gui.find(dialog, AbstractButton.class, "Close"));

        // the dialog as Tools > Parameters opens it, before the node's answer fills it: the values
        // entered by hand are written
        ParametersDialog empty = Gui.onEdt(() -> BCGDemoGUI.setParametersDialog(gui, new ParametersDialog(gui, null)));
        // invokeLater queues showDialog instead of running it through Gui.onEdt, so the test
        // thread goes on and waits for the dialog to show.
        SwingUtilities.invokeLater(empty::showDialog);
        Gui.waitFor(empty::isShowing);
        List<JTextField> emptyFields = Gui.findAll(empty, JTextField.class);
        Gui.onEdt(() -> {
            // All five values are typed by hand, one per field in display order, since this dialog
            // starts without the node's values.
            String[] values = {"25", "152", "400", "1000", "20000"};
            for (int i = 0; i < values.length; i++) {
                emptyFields.get(i).setText(values[i]);
            }
            return null;
        });
        writeAndReadBack(empty, emptyFields, "25,152,400,1000,20000");
        Gui.click(Gui.find(empty, AbstractButton.class, "Close"));
    }

    /**
     * Presses Write, clears a field and presses Read: the node's answer must fill the fields so.
     */
    private static void writeAndReadBack(ParametersDialog dialog, List<JTextField> fields, String expected) throws Exception {
        Gui.click(Gui.find(dialog, AbstractButton.class, "Write"));
        // Write gives no message to close here, so the half second lets the write reach the node
        // before Read asks for the values.
        Thread.sleep(500);
        Gui.onEdt(() -> {
            // Clearing field 1 makes the wait below pass only once the node's answer refills it.
            fields.get(1).setText("");
            return null;
        });
        Gui.click(Gui.find(dialog, AbstractButton.class, "Read"));
        Gui.waitFor(() -> WifiTest.texts(fields).equals(expected));
    }
}
