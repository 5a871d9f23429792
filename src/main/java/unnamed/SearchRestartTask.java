/*
 * Replaces the GUI's discovery thread with a new SsdpDiscoveryThread on the same GUI and combo
 * box, then starts it. A Java Thread cannot be started twice, so the finished thread cannot be
 * reused.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Starts a new node discovery thread
 */
final class SearchRestartTask implements Runnable
{
    private DiscoveryFinishedTask completionTask;

    SearchRestartTask(DiscoveryFinishedTask completionTask)
    {
        this.completionTask = completionTask;
    }

    @Override
    public final void run()
    {
        BCGDemoGUI.setDiscoveryThread(this.completionTask.discoveryThread.gui, new SsdpDiscoveryThread(this.completionTask.discoveryThread.gui, this.completionTask.discoveryThread.comboBox));
        BCGDemoGUI.getDiscoveryThread(this.completionTask.discoveryThread.gui).start();
    }
}
