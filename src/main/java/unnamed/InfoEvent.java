package unnamed;

/**
 * Calibration parameters of the BCG sensor node.
 */
public final class InfoEvent {
    public int toMicroG;
    public int varLevel1;
    public int varLevel2;
    public int strokeVol;
    public int tentativeStrokeVol;
    public int signalRange;
}
