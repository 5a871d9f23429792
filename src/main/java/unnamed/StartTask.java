package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Reads the parameters back from the node after they were set to the defaults.
 */
public final class StartTask implements Runnable {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public StartTask(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getBcgConnection(frame).requestParams();
    }
}
