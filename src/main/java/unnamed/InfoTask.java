package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Shows the node's parameters in the parameters dialog.
 */
public final class InfoTask implements Runnable {
    private BCGDemoGUI frame;
    private InfoEvent event;

    /**
     * @param frame the main GUI
     * @param event the parameters
     */
    public InfoTask(BCGDemoGUI frame, InfoEvent event) {
        this.frame = frame;
        this.event = event;
    }

    @Override
    public final void run() {
        // When the parameters dialog is not open, the received parameters are dropped.
        if (BCGDemoGUI.getParametersDialog(frame) != null) {
            BCGDemoGUI.getParametersDialog(frame).setParameters(event);
        }
    }
}
