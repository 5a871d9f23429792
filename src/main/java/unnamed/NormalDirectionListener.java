/*
 * Sets the node's measurement direction from a menu item, 0 normal or 1 inverted, and records it
 * in the GUI. Over TCP the HTTP API reply decides whether the direction is recorded; over a serial
 * link a one-byte frame is sent and the direction is recorded without waiting for an answer.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.json.JsonObject;

/**
 * Listener that sets the node's measurement direction to normal.
 */
public class NormalDirectionListener implements ActionListener {
    private BCGDemoGUI frame;
    private int direction;

    /**
     * @param frame the main GUI
     */
    public NormalDirectionListener(BCGDemoGUI frame) {
        this(frame, 0);
    }

    /**
     * @param frame the main GUI
     * @param direction 0 normal, 1 inverted
     */
    NormalDirectionListener(BCGDemoGUI frame, int direction) {
        this.frame = frame;
        this.direction = direction;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (BCGDemoGUI.isTcp(frame)) {
            // The host is the text before the first colon, so "node:8080" gives "node"; without a
            // colon the whole value is used.
            String host = BCGDemoGUI.getProperties(frame).getProperty("demo.tcp.connection.params").split(":")[0];
            JsonObject reply = BCGDemoGUI.getBcgConnection(frame).setDirection(host, direction);
            if (reply != null && reply.containsKey("errno") && reply.getJsonNumber("errno").intValue() == 0) {
                BCGDemoGUI.setNormalDirection(frame, direction == 0);
                frame.showMessage(BCGDemoGUI.getTitleTextOf(frame), "Set measurement direction OK");
            } else {
                // keep the selection of the node's direction
                if (BCGDemoGUI.isNormalDirection(frame)) {
                    // A failed request leaves the recorded direction as it was, so the menu is
                    // switched back to match it instead of the item just clicked.
                    BCGDemoGUI.getNormalDirItem(frame).setSelected(true);
                } else {
                    BCGDemoGUI.getInvertedDirItem(frame).setSelected(true);
                }
                frame.showMessage(BCGDemoGUI.getTitleTextOf(frame), "Set measurement direction failed");
            }
        } else {
            BCGDemoGUI.getBcgConnection(frame).sendFrameByte(1, 520, (byte) direction);
            BCGDemoGUI.setNormalDirection(frame, direction == 0);
        }
    }
}
