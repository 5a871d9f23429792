package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Adds a sample of both channels to the raw data chart.
 */
public final class TwoChannelTask implements Runnable {
    private BCGDemoGUI frame;
    private int ch1;
    private int ch2;

    /**
     * @param frame the main GUI
     * @param ch1 sample of channel 1
     * @param ch2 sample of channel 2
     */
    public TwoChannelTask(BCGDemoGUI frame, int ch1, int ch2) {
        this.frame = frame;
        this.ch1 = ch1;
        this.ch2 = ch2;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getRawChart(frame).addValue(0, ch1);
        BCGDemoGUI.getRawChart(frame).addValue(1, ch2);
        BCGDemoGUI.getRawChart(frame).update();
    }
}
