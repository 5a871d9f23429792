package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that switches the node to raw data mode.
 */
public final class RawModeListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public RawModeListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (BCGDemoGUI.getCommandState(frame) > 0) {
            return;
        }
        if (BCGDemoGUI.isTcp(frame)) {
            // change modes on a background thread
            new BackgroundTask(frame, 1).start();
        } else if (BCGDemoGUI.isBinaryProtocol(frame)) {
            BCGDemoGUI.setBcgMode(false);
            BCGDemoGUI.getBcgConnection(frame).setMode("md1;");
            new ShowRawModeTask(frame).run();
        } else {
            // the data collector shows the raw view when the samples arrive
            BCGDemoGUI.getBcgConnection(frame).setMode("md1;");
        }
    }
}
