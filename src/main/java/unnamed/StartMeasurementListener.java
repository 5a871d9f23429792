package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that resets the main GUI to BCG mode unless a command is
 * still in progress.
 */
public final class StartMeasurementListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public StartMeasurementListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // A positive command state means a command is in progress, so nothing happens; otherwise
        // the connection is restarted.
        if (BCGDemoGUI.getCommandState(frame) > 0) {
            return;
        }

        BCGDemoGUI.restartConnection(frame);
    }
}
