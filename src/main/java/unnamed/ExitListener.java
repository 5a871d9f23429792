/*
 * Handles the exit button: it closes the connection dialog, stops any address discovery thread and
 * shuts the application down through the GUI.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

    private ConnectionDialog dialog;

    //==========================================================================
    //--------------------------------------------------------------------------
    ExitListener(ConnectionDialog dialog, BCGDemoGUI gui) {
        this.dialog = dialog;
    }

    //--------------------------------------------------------------------------
    /**
     * Exits application.
     */
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        dialog.dispose();
        // The discovery thread is null when startSearch was never called. stopDiscovery is
        // followed by interrupt so that a thread blocked in sleep or wait also wakes up.
        if (BCGDemoGUI.getDiscoveryThread(dialog.gui) != null) {
            BCGDemoGUI.getDiscoveryThread(dialog.gui).stopDiscovery();
            BCGDemoGUI.getDiscoveryThread(dialog.gui).interrupt();
        }
        dialog.gui.exit(false);
    }
}
