package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

/**
 * Signals the main GUI to display the raw waveform view.
 */
public final class ShowRawModeTask implements Runnable {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ShowRawModeTask(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        // "RAW" must match the card name used when the card panel was built; the menu item is
        // selected to match the view.
        CardLayout cl = (CardLayout) BCGDemoGUI.getCardPanel(frame).getLayout();
        cl.show(BCGDemoGUI.getCardPanel(frame), "RAW");
        BCGDemoGUI.getRawModeItem(frame).setSelected(true);
    }
}
