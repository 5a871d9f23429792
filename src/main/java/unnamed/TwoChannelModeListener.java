package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that switches the node to two channel raw data mode (binary
 * protocol only).
 */
public final class TwoChannelModeListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public TwoChannelModeListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (BCGDemoGUI.getCommandState(frame) > 0) {
            return;
        }
        BCGDemoGUI.setBcgMode(false);
        BCGDemoGUI.getBcgConnection(frame).setMode("2 channel mode");
        CardLayout cl = (CardLayout) BCGDemoGUI.getCardPanel(frame).getLayout();
        cl.show(BCGDemoGUI.getCardPanel(frame), "RAW");
    }
}
