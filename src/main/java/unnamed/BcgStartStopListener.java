/*
 * Handles a click on the BCG start/stop button. If a reconnect is pending, the click only clears
 * it. Otherwise, when no command is running, it switches to the BCG card, either on a
 * BackgroundTask thread when isTcp is true or directly here, with setDataPending raised around the
 * work.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that enables BCG mode.
 */
public final class BcgStartStopListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public BcgStartStopListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // bcg start/stop button was clicked
        if (BCGDemoGUI.isReconnectPending(frame)) {
            BCGDemoGUI.clearReconnectPending(frame, false);
        } else {
            // A positive command state means a command is still in progress, so the click is
            // ignored and no mode change starts.
            if (BCGDemoGUI.getCommandState(frame) > 0) {
                return;
            }
            if (BCGDemoGUI.isTcp(frame)) {
                // change modes on a background thread
                new BackgroundTask(frame, 0).start();
            } else {
                BCGDemoGUI.setDataPending(true);
                BCGDemoGUI.setBcgMode(true);
                BCGDemoGUI.getBcgConnection(frame).setMode("md0;");
                CardLayout cl = (CardLayout) BCGDemoGUI.getCardPanel(frame).getLayout();
                cl.show(BCGDemoGUI.getCardPanel(frame), "BCG");
                // Only for the non-binary protocol: after a 100 ms pause, the reader switches to
                // CRLF-delimited input and the buffered output text is discarded.
                if (!BCGDemoGUI.isBinaryProtocol(frame)) {
                    // clear the output buffer after a short pause
                    DemoUtils.sleep(100);
                    BCGDemoGUI.getReaderThread(frame).setDelimiter("\r\n");
                    BCGDemoGUI.getOutputBuffer(frame).delete(0, BCGDemoGUI.getOutputBuffer(frame).length());
                }
                BCGDemoGUI.setDataPending(false);
            }
        }
    }
}
