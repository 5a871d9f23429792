/*
 * Runs the polling loop of doInBackground off the event thread and passes each status text through
 * publish to process, which shows the newest text and opens the dialog the first time. When the
 * loop returns, done closes the dialog, logs and shows any failure text, and sets done. The dialog
 * is built in the constructor but stays hidden until process runs.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * Window that follows a calibration over the node's HTTP API: it reads the
 * calibration status each second and shows its phase, step and flags until
 * the calibration ends or fails.
 */
public final class ChartWindow extends SwingWorker<String, String> {

    /**
     * Set when the calibration has ended and the window is closed.
     */
    public volatile boolean done = false;

    private final BCGDemoGUI gui;
    private final JDialog dialog;
    private final JLabel statusLabel;

    /**
     * @param gui the main GUI
     */
    ChartWindow(BCGDemoGUI gui) {
        this.gui = gui;
        dialog = new JDialog(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getBundle(gui).getString("Calibration_title"), false);
        dialog.setIconImage(BCGDemoGUI.getAppIcon());
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        statusLabel = new JLabel("Calibration phase " + BCGDemoGUI.getCommandState(gui) + " starting");
        statusLabel.setFont(new Font("serif", Font.PLAIN, 20));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        dialog.add(statusLabel);
    }

    @Override
    protected final String doInBackground() throws Exception {
        // The host is the part of the "host:port" parameter before the first colon.
        String host = BCGDemoGUI.getProperties(gui).getProperty("demo.tcp.connection.params").split(":")[0];
        // This counter is never reset, so the fifth null reply in total ends the loop, even when
        // good replies came in between.
        int retryCount = 5;
        // Publishing the starting text at once makes process open the dialog before the first HTTP
        // request.
        publish(statusLabel.getText());
        while (true) {
            CalibrationStatus status = BCGDemoGUI.getBcgConnection(gui).getCalibrationStatus(host, 0);
            if (status == null) {
                if (--retryCount == 0) {
                    return "Calibration failed: no reply from host";
                }
            } else {
                publish("Calibration phase: " + (status.phase == 1 ? "empty bed" : "occupied bed")
                        + ", step: " + status.step + ", flags: " + status.status);
                // A step of 255 ends the calibration, and the null result tells done that there is
                // nothing to report.
                if (status.step == 255) {
                    return null;
                }
                // If the step is below 255 and the flags are not -1, the calibration is not
                // running, so the loop stops.
                if (status.status != -1) {
                    return "Calibration failed: calibration not in progress";
                }
            }
            Thread.sleep(1000);
        }
    }

    @Override
    protected final void process(List<String> texts) {
        // publish may merge several texts into one call, so only the newest is shown.
        statusLabel.setText(texts.get(texts.size() - 1));
        if (!dialog.isVisible()) {
            dialog.pack();
            // The width is at least 550 pixels, so longer status texts fit without a resize.
            dialog.setSize(Math.max(dialog.getWidth(), 550), dialog.getHeight());
            dialog.setLocationRelativeTo(BCGDemoGUI.getFrame(gui));
            dialog.setVisible(true);
        }
    }

    @Override
    protected final void done() {
        dialog.dispose();
        try {
            // get rethrows an exception from doInBackground, which the catch below only logs.
            String failure = get();
            if (failure != null) {
                BCGDemoGUI.getLogger().severe(failure);
                gui.showMessage(BCGDemoGUI.getBundle(gui).getString("Calibration_title"), failure);
            }
        } catch (Exception error) {
            BCGDemoGUI.getLogger().severe(error.getLocalizedMessage());
        }
        done = true;
    }
}
