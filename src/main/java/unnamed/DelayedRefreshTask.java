/*
 * Runs on the event thread after a reset: it shows a wait cursor on the dialog, calls
 * DemoUtils.sleep(1500), flags that parameters were requested, asks the connection for them, then
 * restores the inherited cursor.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;

/**
 * Task to handle delayed parameter refresh from node.
 */
final class DelayedRefreshTask implements Runnable
{
    private ResetParametersListener listener;

    DelayedRefreshTask(ResetParametersListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        this.listener.dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        DemoUtils.sleep(1500);

        this.listener.dialog.gui.parametersRequested = true;
        BCGDemoGUI.getBcgConnection(this.listener.dialog.gui).requestParams();

        this.listener.dialog.setCursor(null);
    }
}
