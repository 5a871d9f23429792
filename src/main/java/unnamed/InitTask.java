package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Shows the connection dialog, searching for nodes when no static address is used.
 */
public final class InitTask implements Runnable {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public InitTask(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        // The dialog is stored before the search starts, so found nodes can reach it.
        BCGDemoGUI.setConnectionDialog(frame, new ConnectionDialog(frame));
        // With a static address there is nothing to search for.
        if (!BCGDemoGUI.isStaticTcp(frame)) {
            BCGDemoGUI.getConnectionDialog(frame).startSearch();
        }
        // Shown last, after the search has started.
        BCGDemoGUI.getConnectionDialog(frame).showDialog();
    }
}
