package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Sets the value range of the raw data chart.
 */
public final class RangeTask implements Runnable {
    private BCGDemoGUI frame;
    private int range;

    /**
     * @param frame the main GUI
     * @param range index of the range
     */
    public RangeTask(BCGDemoGUI frame, int range) {
        this.frame = frame;
        this.range = range;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getRawChart(frame).setRangeIndex(range);
    }
}
