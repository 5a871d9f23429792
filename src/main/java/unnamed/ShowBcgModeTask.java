package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

/**
 * Signals the main GUI to display the BCG view.
 */
public final class ShowBcgModeTask implements Runnable {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ShowBcgModeTask(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        // "BCG" must match the card name used when the card panel was built; the menu item is
        // selected to match the view.
        CardLayout cl = (CardLayout) BCGDemoGUI.getCardPanel(frame).getLayout();
        cl.show(BCGDemoGUI.getCardPanel(frame), "BCG");
        BCGDemoGUI.getBcgModeItem(frame).setSelected(true);
    }
}
