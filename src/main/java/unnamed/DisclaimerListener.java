/*
 * Keeps the start button in step with the disclaimer checkbox and records the choice as an empty
 * marker file in the user's home directory. Ticking the box creates the file and unticking deletes
 * it. ConnectionDialog checks the same path on startup to pre-tick the box.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBox;

final class DisclaimerListener implements ItemListener {

    private ConnectionDialog dialog;

    //==========================================================================
    //--------------------------------------------------------------------------
    DisclaimerListener(ConnectionDialog dialog, BCGDemoGUI gui) {
        this.dialog = dialog;
    }

    //--------------------------------------------------------------------------
    /**
     * Enables or disables the start button that controls the start of GUI.
     */
    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        /* The agreement is stored as the file:
         * user.home/<app name>_<app version>.props
         */
        File agreed = new File(System.getProperty("user.home") + File.separator + BCGDemoGUI.getAppName(dialog.gui) + "_" + BCGDemoGUI.getAppVersion(dialog.gui) + ".props");
        // The listener is registered only on the disclaimer checkbox, so the event source is
        // always that JCheckBox.
        if (((JCheckBox) itemEvent.getSource()).isSelected()) {
            try {
                if (!agreed.exists()) {
                    // createNewFile creates an empty file. An IOException here skips the enable
                    // step, so the start button stays disabled and only a log entry remains.
                    agreed.createNewFile();
                }
                /* Enable the start button. */
                dialog.startButton.setEnabled(true);
            } catch (IOException ioe) {
                BCGDemoGUI.getLogger().severe("Cannot agree with the disclaimer...: " + ioe.getLocalizedMessage());
            }
        } else {
            if (agreed.exists()) {
                // The result of delete is ignored; the start button is disabled whether or not the
                // file was removed.
                agreed.delete();
            }
            /* Disable the start button. */
            dialog.startButton.setEnabled(false);
        }
    }
}
