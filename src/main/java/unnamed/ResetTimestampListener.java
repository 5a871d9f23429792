package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that restarts the node's timestamp (serial connection only).
 */
public final class ResetTimestampListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ResetTimestampListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (BCGDemoGUI.isBinaryProtocol(frame)) {
            BCGDemoGUI.getBcgConnection(frame).sendFrame(1, 514);
        } else {
            BCGDemoGUI.getBcgConnection(frame).sendAndRead("rst_ts;", false);
        }
    }
}
