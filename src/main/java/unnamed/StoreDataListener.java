/*
 * Opens or closes the file that the received data goes into when the store-data menu item changes.
 * Selecting it builds a file name from the data directory and the current date and time, resets
 * the file index and hands a new writer to the GUI; clearing it takes the writer away from the GUI
 * and closes it.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listener that starts and stops storing the received data into
 * data/bcg_&lt;date&gt;_&lt;time&gt;.txt.
 */
public final class StoreDataListener implements ItemListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public StoreDataListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (BCGDemoGUI.getStoreDataItem(frame).isSelected()) {
            new File("data").mkdirs();
            // The pattern puts year, month and day digits, an underscore and hour, minute and
            // second digits after bcg_, so starts in different seconds get different files.
            BCGDemoGUI.setFileBase(frame, "data" + File.separator + "bcg_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
            BCGDemoGUI.setFileExtension(frame, ".txt");
            BCGDemoGUI.resetFileIndex(frame, 0);
            String fileName = BCGDemoGUI.getFileBase(frame) + BCGDemoGUI.getFileExtension(frame);
            try {
                BCGDemoGUI.setOutputWriter(frame, new BufferedWriter(new FileWriter(fileName)));
                BCGDemoGUI.getLogger().info("Storing data to " + fileName);
            } catch (IOException error) {
                BCGDemoGUI.getLogger().severe(error.getLocalizedMessage());
                frame.showErrorDialog("Error", "Cannot store data to " + fileName + ": " + error.getLocalizedMessage());
                // Clearing the selection keeps the menu from showing storage that is not
                // happening.
                BCGDemoGUI.getStoreDataItem(frame).setSelected(false);
            }
        } else if (BCGDemoGUI.getOutputWriter(frame) != null) {
            BufferedWriter writer = BCGDemoGUI.getOutputWriter(frame);
            // The writer is removed from the GUI before closing, so a close failure still leaves
            // storing switched off.
            BCGDemoGUI.setOutputWriter(frame, null);
            try {
                writer.close();
                BCGDemoGUI.getLogger().info("Data stored to " + BCGDemoGUI.getFileBase(frame)
                        + BCGDemoGUI.getFileExtension(frame));
            } catch (IOException error) {
                BCGDemoGUI.getLogger().severe(error.getLocalizedMessage());
                frame.showErrorDialog("Error", "Writing output data to file failed: " + error.getLocalizedMessage());
            }
        }
    }
}
