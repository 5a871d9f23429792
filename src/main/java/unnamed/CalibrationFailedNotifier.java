/*
 * Shows an error dialog on the Swing event thread, with localized text and title from the GUI's
 * resource bundle, telling the user that calibration failed because the node did not respond.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;

final class CalibrationFailedNotifier implements Runnable {
    /**
     * Holds the GUI reference that supplies the dialog's owner frame and bundle; it is read only
     * when run executes.
     */
    private CalibrationThread calibrationThread;
    
    CalibrationFailedNotifier(CalibrationThread calibrationThread) {
        this.calibrationThread = calibrationThread;
    }
    
    //--------------------------------------------------------------------------
    @Override
    public final void run() {
        /* Tell the user that the calibration failed. */
        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(calibrationThread.gui),
                BCGDemoGUI.getBundle(calibrationThread.gui).getString("Calibration_failed_node_not_responding"),
                BCGDemoGUI.getBundle(calibrationThread.gui).getString("Calibration_title"),
                JOptionPane.ERROR_MESSAGE);
    }
}
