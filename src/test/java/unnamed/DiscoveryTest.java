package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * WiFi through node discovery. Its broadcast must not reach the machine's network, so it
 * runs only inside the private network namespace of discovery.sh, where the stand-in node answers
 * from 10.77.0.2, and only on the second of the program's two networks.
 */
public class DiscoveryTest {
    private StandIn node;
    private BCGDemoGUI gui;

    @Before
    public void inNamespace() throws Exception {
        // Outside discovery.sh the test is skipped, not failed.
        Assume.assumeTrue("runs only inside discovery.sh", System.getenv("BCG_NETNS") != null);
        // The short search timeout lets the search run twice within the waits below.
        Gui.prepare("demo.use.tcp=true", "demo.use.static.tcp.address=false", "demo.ssdp.timeout=500");
    }

    @After
    public void stopAll() throws Exception {
        if (gui != null) {
            Gui.stop(gui);
        }
        if (node != null) {
            node.close();
        }
    }

    @Test
    public void discoveredNodeIsListedAndConnected() throws Exception {
        gui = Gui.start();
        ConnectionDialog dialog = Gui.visible(ConnectionDialog.class);
        AbstractButton start = Gui.find(dialog, AbstractButton.class, "Start");
        Gui.click(Gui.find(dialog, AbstractButton.class, "I agree"));
        Gui.waitFor(start::isEnabled);

        // no node answers: the search starts again, Start does nothing
        assertEquals(Cursor.WAIT_CURSOR, dialog.getCursor().getType());
        Gui.click(start);
        // Start is refused while no address has been found.
        Gui.waitFor(() -> Gui.log().contains("Cannot start demo GUI without IP address"));
        // Splitting with limit -1 gives more than two parts only when the message appears at least
        // twice, so the search has started again.
        Gui.waitFor(() -> Gui.log().split("SSDP dicovery completed", -1).length > 2);
        assertTrue(dialog.isShowing());

        node = new StandIn(WifiTest.LINES, "--bind", "10.77.0.2", "--discovery", "--node-name", "BSN-discovery");
        // The node is found by a search that was already running when it started.
        Gui.waitFor(() -> "10.77.0.2 (BSN-discovery)".equals(dialog.ipAddressCombo.getSelectedItem()));
        Gui.waitFor(() -> dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        Gui.click(start);
        Gui.waitFor(() -> Gui.label(gui, "72"));
        // The found address is stored with port 8080 for later connections.
        assertEquals("10.77.0.2:8080", BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params"));

        // File > Connection searches again
        Gui.click(Gui.menuItem(gui, "File", "Connection"));
        // The dialog is a new one, so a second search has to find the node.
        ConnectionDialog again = Gui.waitFor(() -> Gui.visible(ConnectionDialog.class));
        Gui.waitFor(() -> "10.77.0.2 (BSN-discovery)".equals(again.ipAddressCombo.getSelectedItem()));
    }
}
