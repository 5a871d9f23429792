package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;

import javax.json.JsonObject;
import javax.swing.SwingUtilities;

/**
 * Thread that sends the calibration command to the BCG sensor node and shows
 * the chart window when the node accepts it.
 */
public final class CalibrationThread extends Thread {

    /**
     * Link to parent
     */
    final BCGDemoGUI gui;

    CalibrationThread(BCGDemoGUI gui) {
        super();

        this.gui = gui;
    }

    //--------------------------------------------------------------------------
    @Override
    public final void run() {
        gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        String params = BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params");
        // Only split[0], the host part of "host:port", is used below; the port after the colon is
        // ignored here.
        String[] split = params.split(":");

        /* Turn off progress bar while the calibration is running. */
        BCGDemoGUI.setProgressShown(gui, false);

        /* Switch the mode if it is not on. */
        if (!BCGDemoGUI.isBcgMode()) {
            BCGDemoGUI.changeMode(gui, 0);
        }
        
        /* Send the command to the BCG sensor node. */
        JsonObject reply;
        // Command state 1 selects calibration phase 1; every other value, including 0, selects
        // phase 2.
        if(BCGDemoGUI.getCommandState(gui) == 1) {
            BCGDemoGUI.getLogger().info("Starting calibration phase 1...");
            reply = BCGDemoGUI.getBcgConnection(gui).startCalibration(split[0], 1, 5000);
        } else {
            BCGDemoGUI.getLogger().info("Starting calibration phase 2...");
            reply = BCGDemoGUI.getBcgConnection(gui).startCalibration(split[0], 2, 5000);
        }
        
        /* Reply received OK. Calibration will start. */
        if(reply != null && reply.containsKey("errno") && reply.getJsonNumber("errno").intValue() == 0) {
        
            /* Let's show a form. */
            BCGDemoGUI.setChartWindow(gui, new ChartWindow(gui));
            BCGDemoGUI.getChartWindow(gui).execute();

            /* Block until the chart window is done. */
            while (!BCGDemoGUI.getChartWindow(gui).done) {
                // Polls once a second. Interrupts are swallowed, so the loop ends only when the
                // chart window sets done.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
            }
        } else {
            // Reached on a null reply, a reply without "errno", or a nonzero errno. This thread
            // does not wait for the dialog and goes straight on to the reset steps.
            SwingUtilities.invokeLater(new CalibrationFailedNotifier(this));
        }

        /* Reset counters and timers. */
        BCGDemoGUI.resetReceivedCount(gui, 0);
        // These resets run after both success and failure, so the command state always returns to
        // 0.
        BCGDemoGUI.setRetryCount(gui, BCGDemoGUI.getWaitCounter(gui));
        /* Turn the progress bar on back again. */
        BCGDemoGUI.setProgressShown(gui, true);
        BCGDemoGUI.setCommandState(gui, 0);
        
        // A null cursor restores the default cursor.
        gui.setCursor(null);
    }
}
