/*
 * Runs the WiFi jobs of the program against a StandIn node on this machine. It checks labels,
 * dialogs and stored data against the node's state as read through its HTTP API. Each test starts
 * a node with --cali-steps 2, and most connect through the WIFI tab and wait for the first line's
 * 72 label. stopAll stops the program and the node, and the serial tests also use LINES and texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The WiFi jobs against the stand-in node on this machine (data on 8080, HTTP API on 80). The node
 * plays a line in the usual range, one with the heart rate out of it and one with the HRV out of it.
 */
public class WifiTest {
    /**
     * Each string is one comma-separated record that the node plays; the tests look for its values
     * as label texts, and the stored-data check expects them back in the file.
     */
    static final List<String> LINES = Arrays.asList("0,72,15,99,45,6000,1,800,810,820",
            "0,130,16,98,44,6000,3,800,810,820", "0,73,17,97,0,6000,1,800,810,820");

    private StandIn node;
    private BCGDemoGUI gui;

    @Before
    public void startNode() throws Exception {
        Gui.prepare("demo.use.tcp=true", "demo.tcp.connection.params=127.0.0.1:8080");
        node = new StandIn(LINES, "--cali-steps", "2");
    }

    @After
    public void stopAll() throws Exception {
        if (gui != null) {
            Gui.stop(gui);
        }
        node.close();
    }

    private void connect() throws Exception {
        gui = Gui.start();
        Gui.connect(" WIFI ");
        // 72 is the second value of the first line, so its label proves that data is arriving.
        Gui.waitFor(() -> Gui.label(gui, "72"));
    }

    @Test
    public void connectShowsTheNodesValues() throws Exception {
        connect();
        Gui.waitFor(() -> Gui.label(gui, "45") != null && Gui.label(gui, "Ok signal level") != null);
        // The --- and Overload texts must also appear as the other lines play.
        Gui.waitFor(() -> Gui.label(gui, "---") != null && Gui.label(gui, "Overload") != null);
        assertTrue(Gui.log().contains("BCG module FW version: 2.1.0"));
    }

    @Test
    public void chartSelectionSwitchesBothSeries() throws Exception {
        connect();
        List<JComboBox> boxes = Gui.findAll(gui.getContentPane(), JComboBox.class);
        Gui.onEdt(() -> {
            // With the two boxes on other series, the first line's 15 and 99 must show as labels.
            boxes.get(0).setSelectedIndex(1);
            boxes.get(1).setSelectedIndex(2);
            return null;
        });
        Gui.waitFor(() -> Gui.label(gui, "15") != null && Gui.label(gui, "99") != null);
        // respiration rate and stroke volume stay shown while the heart rate or the HRV is out of range
        Gui.waitFor(() -> Gui.label(gui, "16") != null && Gui.label(gui, "98") != null);
        Gui.waitFor(() -> Gui.label(gui, "17") != null && Gui.label(gui, "97") != null);
    }

    @Test
    public void rawModeAndBackFollowTheNode() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "Mode", "Raw data"));
        waitForModeChange();
        assertTrue(BCGDemoGUI.getRawChart(gui).isShowing());
        // The node's API reports mode 1 after Raw data and mode 0 after BCG.
        assertEquals(1, StandIn.get("/bcg/mode").getInt("mode"));

        Gui.click(Gui.menuItem(gui, "Mode", "BCG"));
        waitForModeChange();
        Gui.waitFor(() -> Gui.label(gui, "72"));
        assertEquals(0, StandIn.get("/bcg/mode").getInt("mode"));
    }

    private void waitForModeChange() throws Exception {
        DisplayWindow window = Gui.waitFor(() -> Gui.visible(DisplayWindow.class));
        JTextArea steps = Gui.find(window, JTextArea.class, null);
        // The mode change window lists its steps and may take up to 90 seconds to close; its last
        // line must report success.
        Gui.waitFor(() -> !window.isShowing(), 90000);
        assertTrue(steps.getText(), steps.getText().endsWith("Mode change was successfully completed\n"));
    }

    @Test
    public void queryVersionShowsTheFirmwareVersion() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Query version"));
        assertEquals("BCG module FW version: 2.1.0", Gui.closeMessage());
    }

    @Test
    public void calibrationRunsBothPhasesAndRefusesPhase2First() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase 2"));
        // Choosing phase 2 first fails with the text of the bundle key
        // Calibration_failed_node_not_responding.
        assertEquals(BCGDemoGUI.getBundle(gui).getString("Calibration_failed_node_not_responding"), Gui.closeMessage());
        Gui.waitFor(() -> BCGDemoGUI.getCommandState(gui) == 0);

        for (int phase = 1; phase <= 2; phase++) {
            Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase " + phase));
            JDialog window = Gui.waitFor(() -> Gui.visible(JDialog.class));
            assertEquals("BCG calibration", window.getTitle());
            // The label wanted depends on the command state: 1 gives empty bed and any other value
            // occupied bed.
            Gui.waitFor(() -> Gui.find(window, JLabel.class, "Calibration phase: "
                    + (BCGDemoGUI.getCommandState(gui) == 1 ? "empty bed" : "occupied bed") + ", step: 1, flags: -1"));
            Gui.waitFor(() -> !window.isShowing() && BCGDemoGUI.getCommandState(gui) == 0);
            // After each phase the node reports that phase number and step 255.
            assertEquals(phase, StandIn.get("/bcg/cali").getInt("phase"));
            assertEquals(255, StandIn.get("/bcg/cali").getInt("step"));
        }
    }

    @Test
    public void parametersReadWriteResetAndRejectAnEmptyField() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Parameters"));
        ParametersDialog dialog = Gui.waitFor(() -> Gui.visible(ParametersDialog.class));
        List<JTextField> fields = Gui.findAll(dialog, JTextField.class);
        // The fields are read at once, with no wait as in the serial tests, so over WiFi they are
        // already filled when the dialog shows.
        assertEquals("25,150,400,1000,20000", texts(fields));

        Gui.onEdt(() -> {
            fields.get(1).setText("151");
            return null;
        });
        Gui.click(Gui.find(dialog, AbstractButton.class, "Write"));
        assertEquals("Set parameters OK", Gui.closeMessage());
        // The node keeps its own order: field 1 (151) becomes its first value, field 0 (25) its
        // last, and the 900 that the dialog never shows is kept.
        assertEquals("151,400,1000,900,20000,25", StandIn.get("/bcg/pars").getString("pars"));

        Gui.click(Gui.find(dialog, AbstractButton.class, "Reset"));
        assertEquals("Set default parameters OK", Gui.closeMessage());
        Gui.waitFor(() -> texts(fields).equals("25,150,400,1000,20000"));

        Gui.onEdt(() -> {
            // With field 2 empty, Write shows an error and then a failure message; the node keeps
            // its defaults, so 152 was never sent.
            fields.get(2).setText("");
            fields.get(1).setText("152");
            return null;
        });
        Gui.click(Gui.find(dialog, AbstractButton.class, "Write"));
        assertTrue(Gui.closeMessage().startsWith("Error: "));
        assertEquals("Set parameters failed", Gui.closeMessage());
        assertEquals(StandIn.DEFAULT_PARS, StandIn.get("/bcg/pars").getString("pars"));

        Gui.click(Gui.find(dialog, AbstractButton.class, "Close"));
        Gui.waitFor(() -> !dialog.isShowing());
        // Closing the dialog clears the program's reference to it.
        assertNull(BCGDemoGUI.getParametersDialog(gui));
    }

    static String texts(List<JTextField> fields) {
        StringBuilder texts = new StringBuilder();
        for (JTextField field : fields) {
            // Joins the field texts with commas: an empty field leaves an empty piece, as in
            // 25,,400, and an empty list gives "".
            texts.append(texts.length() > 0 ? "," : "").append(field.getText());
        }
        return texts.toString();
    }

    @Test
    public void directionMenuShowsAndSetsTheNodesDirection() throws Exception {
        // The direction is set to 1 on the node before connecting, so the menu can only show
        // Inverted from the node's answer; choosing Normal then stores 0.
        assertEquals(0, StandIn.post("/bcg/dir", "dir", 1).getInt("errno"));
        connect();
        Gui.waitFor(() -> Gui.menuItem(gui, "Tools", "Measurement direction", "Inverted").isSelected());

        Gui.click(Gui.menuItem(gui, "Tools", "Measurement direction", "Normal"));
        assertEquals("Set measurement direction OK", Gui.closeMessage());
        assertEquals(0, StandIn.get("/bcg/dir").getInt("dir"));
    }

    @Test
    public void storeDataWritesTheReceivedLines() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        File folder = new File("data");
        // Exactly one file in data shows that storing has begun.
        Gui.waitFor(() -> folder.list() != null && folder.list().length == 1);
        Thread.sleep(3500);
        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        Gui.waitFor(() -> BCGDemoGUI.getOutputWriter(gui) == null);

        List<String> lines = Files.readAllLines(folder.listFiles()[0].toPath(), StandardCharsets.US_ASCII);
        assertTrue(lines.size() >= 2);
        for (String line : lines) {
            // Each stored line has any number as its first field, then one of the three value
            // sets, 6000, flag 1 or 3, and 800,810,820.
            assertTrue(line, line.matches("\\d+,(72,15,99,45|130,16,98,44|73,17,97,0),6000,[13],800,810,820"));
        }
    }

    @Test
    public void connectionMenuShowsTheDialogAndConnectsAgain() throws Exception {
        connect();
        Gui.click(Gui.menuItem(gui, "File", "Connection"));
        Gui.waitFor(() -> Gui.visible(ConnectionDialog.class));
        // Opening the dialog drops the connection and reconnecting restores it; the test then
        // waits for --- and for the first line's 72 again.
        assertFalse(BCGDemoGUI.getBcgConnection(gui).isReady());
        Gui.connect(" WIFI ");
        Gui.waitFor(() -> BCGDemoGUI.getBcgConnection(gui).isReady());
        Gui.waitFor(() -> Gui.label(gui, "---"));
        Gui.waitFor(() -> Gui.label(gui, "72"));
    }

    @Test
    public void httpApiTestPassesEveryStep() throws Exception {
        // Runs the program's HTTP API test in a separate JVM on this test's class path, giving it
        // the node's default parameters.
        Process process = new ProcessBuilder(StandIn.javaCommand(), "-cp", System.getProperty("java.class.path"),
                BCGDemoGUI.class.getName(), "-HTTP_API_TEST=1000", "-defs=" + StandIn.DEFAULT_PARS)
                .redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe
        // and the 60-second wait covers only its exit.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        String text = output.toString();
        assertFalse(text, text.contains("failed"));
        // With limit -1, the number of pieces minus one counts the occurrences, so exactly two End
        // of calibration lines are required.
        assertEquals(text, 2, text.split("End of calibration", -1).length - 1);
        assertTrue(text, text.endsWith("DONE!\n"));
    }

    @Test
    public void serialOnlyItemsAreOffOverWifi() throws Exception {
        connect();
        // Over WiFi the two reset items are disabled, and the Two channel mode is not offered at
        // all.
        assertFalse(Gui.menuItem(gui, "Tools", "Reset timestamp").isEnabled());
        assertFalse(Gui.menuItem(gui, "Tools", "Reset").isEnabled());
        assertNull(Gui.menuItem(gui, "Mode", "Two channel"));
    }
}
