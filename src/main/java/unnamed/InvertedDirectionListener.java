package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Listener that sets the node's measurement direction to inverted.
 */
public final class InvertedDirectionListener extends NormalDirectionListener {

    /**
     * @param frame the main GUI
     */
    public InvertedDirectionListener(BCGDemoGUI frame) {
        super(frame, 1);
    }
}
