package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Shows the view and menu selection of the mode that the node reports.
 */
public final class ErrorTask implements Runnable {
    private BCGDemoGUI frame;
    private String modeName;

    /**
     * @param frame the main GUI
     * @param modeName the node's mode
     */
    public ErrorTask(BCGDemoGUI frame, String modeName) {
        this.frame = frame;
        this.modeName = modeName;
    }

    @Override
    public final void run() {
        if (modeName.equals("md0;")) {
            BCGDemoGUI.setBcgMode(true);
            new ShowBcgModeTask(frame).run();
        } else if (modeName.equals("md1;") || modeName.equals("2 channel mode")) {
            BCGDemoGUI.setBcgMode(false);
            new ShowRawModeTask(frame).run();
            if (modeName.equals("2 channel mode")) {
                BCGDemoGUI.getTwoChModeItem(frame).setSelected(true);
            }
        }
    }
}
