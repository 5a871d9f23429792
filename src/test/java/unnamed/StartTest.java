/*
 * Checks what the program shows right after it starts with default settings and no node: the
 * window title, the menu items, the main chart selection with its two charts, and the connection
 * dialog's two tabs. It then ticks and unticks the disclaimer box and checks that the Start button
 * and an agreement file in the home folder follow the box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.Test;

/**
 * The start shows the main window and the connection dialog, whose Start button
 * follows the disclaimer box.
 */
public class StartTest {

    @Test
    public void startShowsTheWindowAndTheDisclaimerGuardsStart() throws Exception {
        Gui.prepare();
        BCGDemoGUI gui = Gui.start();

        // The title is the app name and version joined by one space.
        assertEquals(BCGDemoGUI.getAppName(gui) + " " + BCGDemoGUI.getAppVersion(gui), gui.getTitle());
        String[][] items = {{"File", "Connection"}, {"File", "Quit"}, {"Mode", "BCG"}, {"Mode", "Raw data"},
            {"Tools", "Query version"}, {"Tools", "Reset timestamp"}, {"Tools", "Calibration", "Phase 1"},
            {"Tools", "Calibration", "Phase 2"}, {"Tools", "Reset"}, {"Tools", "Parameters"},
            {"Tools", "Measurement direction", "Inverted"}, {"Tools", "Store data"}};
        for (String[] path : items) {
            // Gui.menuItem gives null for a missing path, and the joined path names the item that
            // failed.
            assertNotNull(String.join(" > ", path), Gui.menuItem(gui, path));
        }
        JComboBox<?> mainBox = Gui.find(gui.getContentPane(), JComboBox.class, null);
        assertEquals("Heart Rate [1/min]", mainBox.getSelectedItem());
        assertEquals(2, countCharts(BCGDemoGUI.getChartPanel(gui)));

        ConnectionDialog dialog = Gui.visible(ConnectionDialog.class);
        assertEquals(" USB ", dialog.connectionTabs.getTitleAt(0));
        assertEquals(" WIFI ", dialog.connectionTabs.getTitleAt(1));
        AbstractButton start = Gui.find(dialog, AbstractButton.class, "Start");
        AbstractButton agree = Gui.find(dialog, AbstractButton.class, "I agree");
        File agreement = new File(System.getProperty("user.home"),
                BCGDemoGUI.getAppName(gui) + "_" + BCGDemoGUI.getAppVersion(gui) + ".props");
        // The test needs the agreement file to be absent before the box is ticked.
        assertFalse(start.isEnabled());
        assertFalse(agreement.exists());

        // Ticking creates the file and enables Start; the second click removes the file and
        // disables Start again.
        Gui.click(agree);
        Gui.waitFor(start::isEnabled);
        assertTrue(agreement.exists());

        Gui.click(agree);
        Gui.waitFor(() -> !start.isEnabled());
        assertFalse(agreement.exists());
    }

    /**
     * Counts WaveformChart components at any depth below the container, without searching inside a
     * chart it has already counted.
     */
    private static int countCharts(Container container) {
        int count = 0;
        for (Component component : container.getComponents()) {
            if (component instanceof WaveformChart) {
                count++;
            } else if (component instanceof Container) {
                count += countCharts((Container) component);
            }
        }
        return count;
    }
}
