package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Adds a raw sample to the raw data chart.
 */
public final class LoggerChannelTask implements Runnable {
    private BCGDemoGUI frame;
    private int data;

    /**
     * @param frame the main GUI
     * @param data the raw sample
     */
    public LoggerChannelTask(BCGDemoGUI frame, int data) {
        this.frame = frame;
        this.data = data;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getRawChart(frame).addValue(0, data);
        BCGDemoGUI.getRawChart(frame).update();
    }
}
