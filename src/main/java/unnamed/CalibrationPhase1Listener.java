package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that starts calibration phase 1, with an empty bed.
 */
public class CalibrationPhase1Listener implements ActionListener {
    /**
     * Each press reuses the same GUI and phase, so the listener keeps no state between presses.
     */
    private BCGDemoGUI frame;
    private int phase;

    /**
     * @param frame the main GUI
     */
    public CalibrationPhase1Listener(BCGDemoGUI frame) {
        // Phase 1 is the empty-bed calibration; other phases use the package-private constructor.
        this(frame, 1);
    }

    /**
     * @param frame the main GUI
     * @param phase the calibration phase to start
     */
    CalibrationPhase1Listener(BCGDemoGUI frame, int phase) {
        this.frame = frame;
        this.phase = phase;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // A positive command state means a command is already running, so the press is ignored.
        if (BCGDemoGUI.getCommandState(frame) > 0) {
            return;
        }
        if (BCGDemoGUI.isTcp(frame)) {
            // The state is set before the thread starts, so the thread sees the phase from its
            // first step.
            BCGDemoGUI.setCommandState(frame, phase);
            new CalibrationThread(frame).start();
        } else {
            if (!BCGDemoGUI.isBinaryProtocol(frame)) {
                // the data collector follows the calibration texts
                BCGDemoGUI.setCommandState(frame, phase);
                // The binary protocol keeps the command state and calibration state unchanged.
                BCGDemoGUI.resetCalibrationState(frame, 0);
            }
            // With phase 1 the command text is "cal1;".
            BCGDemoGUI.getBcgConnection(frame).setMode("cal" + phase + ";");
        }
    }
}
