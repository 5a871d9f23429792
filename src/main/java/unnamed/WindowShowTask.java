package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Worker task that makes a DisplayWindow visible.
 */
public final class WindowShowTask implements Runnable {
    private DisplayWindow window;

    /**
     * @param frame the main GUI
     * @param window the display window to show
     */
    public WindowShowTask(BCGDemoGUI frame, DisplayWindow window) {
        this.window = window;
    }

    @Override
    public final void run() {
        // Only makes the window visible; its size and position are whatever it already has.
        window.setVisible(true);
    }
}
