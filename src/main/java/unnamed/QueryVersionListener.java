package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that asks the node for its firmware version.
 */
public final class QueryVersionListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public QueryVersionListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (BCGDemoGUI.isTcp(frame)) {
            String host = BCGDemoGUI.getProperties(frame).getProperty("demo.tcp.connection.params").split(":")[0];
            frame.showMessage(BCGDemoGUI.getTitleTextOf(frame),
                    "BCG module FW version: " + BCGDemoGUI.getBcgConnection(frame).getVersion(host));
        } else {
            if (!BCGDemoGUI.isBinaryProtocol(frame)) {
                // the data collector shows the header line of the answer
                BCGDemoGUI.setFwQueried(frame, true);
            }
            BCGDemoGUI.getBcgConnection(frame).requestVersion();
        }
    }
}
