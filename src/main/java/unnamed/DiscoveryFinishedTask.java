package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.SwingUtilities;

/**
 * Restarts node discovery in TCP mode while no node is selected in the combo box list,
 * otherwise restores the cursor.
 */
final class DiscoveryFinishedTask implements Runnable
{
    final SsdpDiscoveryThread discoveryThread;

    DiscoveryFinishedTask(SsdpDiscoveryThread discoveryThread)
    {
        this.discoveryThread = discoveryThread;
    }

    @Override
    public final void run()
    {
        // Index -1 means nothing is selected. In TCP mode discovery then starts again, and this
        // repeats until a node is picked.
        if (this.discoveryThread.comboBox.getSelectedIndex() == -1 && BCGDemoGUI.isTcp(this.discoveryThread.gui))
        {
            SwingUtilities.invokeLater(new SearchRestartTask(this));
        }
        else
        {
            // The cursor is restored only here, so it stays as it was while searches repeat.
            BCGDemoGUI.getConnectionDialog(this.discoveryThread.gui).setCursor(null);
        }
    }
}
