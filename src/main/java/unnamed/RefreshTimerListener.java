package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * One second timer task: connects to the node after Start, starts reading
 * its data and reconnects when no data has come for the wait time.
 */
public final class RefreshTimerListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param gui the main GUI
     * @param frame the main GUI
     */
    public RefreshTimerListener(BCGDemoGUI gui, BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // A zero wait counter means no connection
        if (BCGDemoGUI.getWaitCounter(frame) == 0) {
            // frames are handed to the listeners from the first answer on
            if (BCGDemoGUI.isBinaryProtocol(frame)
                    && !BCGDemoGUI.getBcgConnection(frame).listeners.contains(frame)) {
                BCGDemoGUI.getBcgConnection(frame).listeners.add(frame);
            }
            if (!BCGDemoGUI.connectDeviceOf(frame)) {
                return;
            }
            if (!BCGDemoGUI.isBinaryProtocol(frame) && BCGDemoGUI.getReaderThread(frame) == null) {
                BCGDemoGUI.setReaderThread(frame, new SensorDataCollector(frame));
                BCGDemoGUI.getReaderThread(frame).start();
            }
            // sets the wait counter
            BCGDemoGUI.syncMeasurementDirection(frame);
            BCGDemoGUI.resetReceivedCount(frame, 0);
            BCGDemoGUI.setRetryCount(frame, 0);
            return;
        }

        // No watching while a calibration runs
        if (!BCGDemoGUI.isProgressShown(frame)) {
            return;
        }

        if (BCGDemoGUI.getReceivedCount(frame) > 0) {
            BCGDemoGUI.resetReceivedCount(frame, 0);
            BCGDemoGUI.setRetryCount(frame, 0);
        } else if (BCGDemoGUI.nextRetryCount(frame) > BCGDemoGUI.getWaitCounter(frame)) {
            BCGDemoGUI.getLogger().warning("No data from the node, reconnecting");
            BCGDemoGUI.resetWaitCounter(frame, 0);
        }
    }
}
