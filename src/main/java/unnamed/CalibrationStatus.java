package unnamed;

/**
 * Calibration state read from the node's HTTP API: status is -1 while the
 * calibration runs, step is 255 when it has ended.
 */
public final class CalibrationStatus {
    public int status;
    public int phase;
    public int step;

    /**
     * @param device the device that read the state
     */
    CalibrationStatus(BcgDevice device) {
    }
}
