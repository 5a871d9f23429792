package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that runs the main GUI's exit routine.
 */
public final class EnableListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public EnableListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Every action event runs the main GUI's exit routine with true.
        frame.exit(true);
    }
}
