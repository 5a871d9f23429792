package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that resets the node (serial connection only).
 */
public final class ResetListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ResetListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (!BCGDemoGUI.isBinaryProtocol(frame)) {
            // the data collector shows the header line that the node sends after the reset
            BCGDemoGUI.setFwQueried(frame, true);
        }
        BCGDemoGUI.getBcgConnection(frame).reset();
    }
}
