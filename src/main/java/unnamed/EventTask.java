package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Records the module information that the node reports.
 */
public final class EventTask implements Runnable {
    private BCGDemoGUI frame;
    private ModuleInfo event;

    /**
     * @param frame the main GUI
     * @param event the module information
     */
    public EventTask(BCGDemoGUI frame, ModuleInfo event) {
        this.frame = frame;
        this.event = event;
    }

    @Override
    public final void run() {
        BCGDemoGUI.getLogger().info("BCG module version: " + event.versionMajor + "." + event.versionMinor
                + " build " + event.buildNumber);
    }
}
