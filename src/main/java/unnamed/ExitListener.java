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
        if (BCGDemoGUI.getSecondaryScreen(dialog.gui) != null) {
            BCGDemoGUI.getSecondaryScreen(dialog.gui).stopDiscovery();
            BCGDemoGUI.getSecondaryScreen(dialog.gui).interrupt();
        }
        dialog.gui.exit(false);
    }
}
