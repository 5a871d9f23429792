/*
 * Runs the USB jobs of the program with the binary protocol against a StandIn node that is reached
 * through a socat pty pair. Each test gets a fresh node in startNode, and stopAll stops the
 * program and the node afterwards. Most tests connect through connect, which reuses the
 * text-protocol connection steps and then waits out the node's replies to its start-up queries.
 * Only then do they drive menus and check message boxes, the log, labels and stored data.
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
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The USB jobs with the binary protocol, against the stand-in node on a socat pty pair.
 */
public class SerialBinaryTest {
    /**
     * The node that plays WifiTest.LINES; it is created before each test and closed after it.
     */
    private StandIn node;
    /**
     * Stays null until a test connects, and stopAll stops the program only when it is set.
     */
    private BCGDemoGUI gui;

    @Before
    public void startNode() throws Exception {
        // Program settings for serial use with the binary protocol; the node gets the matching
        // --binary option on /tmp/bsn-tty, the pty end whose partner is StandIn.PORT.
        Gui.prepare("demo.use.tcp=false", "demo.use.binary.protocol=true");
        node = new StandIn(WifiTest.LINES, "--serial", "/tmp/bsn-tty", "--binary");
    }

    @After
    public void stopAll() throws Exception {
        // A test that fails before starting the program leaves gui null, but the node must still
        // be closed.
        if (gui != null) {
            Gui.stop(gui);
        }
        node.close();
    }

    /**
     * Connects and waits until the answers to what connecting asks the node (firmware version,
     * direction, mode, asked at once) are handled: data frames may show before them, and a mode
     * answer handled after a test's own mode change shows the BCG view again. The version answer
     * comes first and is logged; the other two follow it within milliseconds.
     */
    private static BCGDemoGUI connect() throws Exception {
        BCGDemoGUI gui = SerialTextTest.connect();
        Gui.waitFor(() -> Gui.log().contains("BCG module FW version: 2.1.0"));
        // The half second covers the direction and mode answers that follow the version line, and
        // the empty Gui.onEdt task makes the return wait for one more pass through the event
        // thread.
        Thread.sleep(500);
        Gui.onEdt(() -> null);
        return gui;
    }

    @Test
    public void connectShowsTheFramesAndLogsTheFirmwareVersion() throws Exception {
        gui = connect();
        // Both label texts come from the first line of WifiTest.LINES, so finding them shows that
        // frames are being decoded and displayed.
        Gui.waitFor(() -> Gui.label(gui, "45") != null && Gui.label(gui, "Ok signal level") != null);
    }

    @Test
    public void rawModeAndBack() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Mode", "Raw data"));
        // Only the raw chart is checked here, not the mode flag; backToBcgMode then switches back
        // and waits for fresh BCG values.
        Gui.waitFor(() -> BCGDemoGUI.getRawChart(gui).isShowing());
        SerialTextTest.backToBcgMode(gui);
    }

    @Test
    public void queryVersionResetAndResetTimestampShowTheAnswers() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Query version"));
        // Here Query version answers with the bare version number, and Reset and Reset timestamp
        // answer with their own confirmations, whereas the text protocol shows the header.
        assertEquals("2.1.0", Gui.closeMessage());
        Gui.click(Gui.menuItem(gui, "Tools", "Reset"));
        assertEquals("Reset OK", Gui.closeMessage());
        Gui.click(Gui.menuItem(gui, "Tools", "Reset timestamp"));
        assertEquals("Clear timestamp OK", Gui.closeMessage());
    }

    @Test
    public void directionIsSetAndShownAfterConnecting() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Measurement direction", "Inverted"));
        Gui.click(Gui.menuItem(gui, "Tools", "Measurement direction", "Normal"));
        assertEquals("Set measurement direction OK", Gui.closeMessage());
        Gui.click(Gui.menuItem(gui, "Tools", "Measurement direction", "Inverted"));
        // The node is left Inverted, which the reconnect below must read back.
        assertEquals("Set measurement direction OK", Gui.closeMessage());

        // the menu shows what the node says after connecting again
        Gui.onEdt(() -> {
            // setSelected changes only the menu and sends nothing to the node, so the wait for
            // Inverted below can pass only through the node's answer after reconnecting.
            Gui.menuItem(gui, "Tools", "Measurement direction", "Normal").setSelected(true);
            return null;
        });
        // Choosing File > Connection reopens the connection dialog, where startWithTheNodesPort
        // picks the port and connects again.
        Gui.click(Gui.menuItem(gui, "File", "Connection"));
        SerialTextTest.startWithTheNodesPort();
        Gui.waitFor(() -> Gui.menuItem(gui, "Tools", "Measurement direction", "Inverted").isSelected());
    }

    @Test
    public void parametersWithTentativeStrokeVolume() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Parameters"));
        ParametersDialog dialog = Gui.waitFor(() -> Gui.visible(ParametersDialog.class));
        List<JTextField> fields = Gui.findAll(dialog, JTextField.class);
        // Binary mode shows six fields: StandIn.DEFAULT_PARS 150,400,1000,900,20000,25 appears
        // with its last value first, as 25,150,400,1000,900,20000.
        Gui.waitFor(() -> WifiTest.texts(fields).equals("25,150,400,1000,900,20000"));

        Gui.onEdt(() -> {
            // Fields 1 and 4 are changed; clearing field 1 after Write means the Read below can
            // only refill it from the node.
            fields.get(1).setText("151");
            fields.get(4).setText("901");
            return null;
        });
        Gui.click(Gui.find(dialog, AbstractButton.class, "Write"));
        assertEquals("Set parameters OK", Gui.closeMessage());
        Gui.onEdt(() -> {
            fields.get(1).setText("");
            return null;
        });
        Gui.click(Gui.find(dialog, AbstractButton.class, "Read"));
        Gui.waitFor(() -> WifiTest.texts(fields).equals("25,151,400,1000,901,20000"));

        // Reset restores the node's defaults, and the dialog shows them again without a Read.
        Gui.click(Gui.find(dialog, AbstractButton.class, "Reset"));
        assertEquals("Set default parameters OK", Gui.closeMessage());
        Gui.waitFor(() -> WifiTest.texts(fields).equals("25,150,400,1000,900,20000"));
    }

    @Test
    public void calibrationPhasesRunInTheNodesModes() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase 1"));
        // split with limit -1 keeps trailing empty pieces, so n log entries give n+1 pieces: phase
        // 1 waits for the first mode-reset entry and phase 2 for the second.
        Gui.waitFor(() -> Gui.log().split("Reset to mode md0;", -1).length == 2);
        Gui.click(Gui.menuItem(gui, "Tools", "Calibration", "Phase 2"));
        Gui.waitFor(() -> Gui.log().split("Reset to mode md0;", -1).length == 3);
    }

    @Test
    public void storeDataInRawModesWritesHexSamples() throws Exception {
        gui = connect();
        Gui.click(Gui.menuItem(gui, "Mode", "Raw data"));
        // The half second lets the mode change take hold, so that only lines of the new mode are
        // stored.
        Thread.sleep(500);
        // A Raw data line holds one sample of four lowercase hex digits; a Two channel line holds
        // two such samples separated by a comma.
        assertStored("[0-9a-f]{4}");
        Gui.click(Gui.menuItem(gui, "Mode", "Two channel"));
        Thread.sleep(500);
        assertStored("[0-9a-f]{4},[0-9a-f]{4}");
    }

    /**
     * Stores data for two seconds and checks each stored line.
     */
    private void assertStored(String pattern) throws Exception {
        // The data folder is emptied first so that listFiles()[0] below is the file written by
        // this run.
        Gui.deleteTree(new File("data").toPath());
        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        // Store data toggles: the first click opens the program's output writer and the second
        // closes it, so the file is read only after the writer is gone.
        Gui.waitFor(() -> BCGDemoGUI.getOutputWriter(gui) != null);
        Thread.sleep(2000);
        Gui.click(Gui.menuItem(gui, "Tools", "Store data"));
        Gui.waitFor(() -> BCGDemoGUI.getOutputWriter(gui) == null);
        List<String> lines = Files.readAllLines(new File("data").listFiles()[0].toPath(), StandardCharsets.US_ASCII);
        // More than 50 lines in two seconds shows steady storing, and String.matches requires
        // every whole line to fit the pattern.
        assertTrue(lines.size() > 50);
        for (String line : lines) {
            assertTrue(line, line.matches(pattern));
        }
    }
}
