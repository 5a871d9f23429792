package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Thread used to change modes in the background.
 */
public final class BackgroundTask extends Thread {
    /**
     * The pending flag stays set for the whole mode change and is cleared only after changeMode
     * returns.
     */
    private int mode;
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     * @param runMode the mode change to process
     */
    public BackgroundTask(BCGDemoGUI frame, int runMode) {
        super();
        this.frame = frame;
        this.mode = runMode;
    }

    @Override
    public final void run() {
        BCGDemoGUI.setDataPending(true);
        BCGDemoGUI.changeMode(frame, mode);
        BCGDemoGUI.setDataPending(false);
    }
}
