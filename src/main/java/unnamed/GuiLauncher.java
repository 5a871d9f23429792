package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Runnable that creates the main BCGDemoGUI, centers it on screen and
 * shows it.
 */
public final class GuiLauncher implements Runnable {
    private boolean testHttpApi;
    private int testTime;
    private String defValues;

    /**
     * @param testHttpApi test the HTTP API
     * @param testTime inter operation time for testing
     * @param defValues expected default calibration parameters for testing
     */
    public GuiLauncher(boolean testHttpApi, int testTime, String defValues) {
        this.testHttpApi = testHttpApi;
        this.testTime = testTime;
        this.defValues = defValues;
    }

    @Override
    public final void run() {
        BCGDemoGUI frame = new BCGDemoGUI(testHttpApi, testTime, defValues);
        // pack must run before setLocationRelativeTo so the window has its final size when
        // centered; null centers it on the screen.
        frame.pack();
        frame.setLocationRelativeTo(null); // move window to center
        frame.setVisible(true);
    }
}
