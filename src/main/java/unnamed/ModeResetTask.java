package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Clears the charts when the node has taken a new mode.
 */
public final class ModeResetTask implements Runnable {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ModeResetTask(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getChartPanel(frame).reset();
        BCGDemoGUI.getRawChart(frame).reset();
    }
}
