package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Listener that starts calibration phase 2, with an occupied bed.
 */
public final class CalibrationPhase2Listener extends CalibrationPhase1Listener {

    /**
     * @param frame the main GUI
     */
    public CalibrationPhase2Listener(BCGDemoGUI frame) {
        super(frame, 2);
    }
}
