package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

/**
 * Runnable that creates the main BCGDemoGUI, centers it on screen and
 * shows it.
 */
public final class GuiLauncher implements Runnable {
    private boolean demoMode;
    private int channelCount;
    private String profileName;

    /**
     * @param demoMode whether to run the GUI in demo mode
     * @param channelCount the number of channels in use
     * @param profileName name of the UI profile
     */
    public GuiLauncher(boolean demoMode, int channelCount, String profileName) {
        this.demoMode = demoMode;
        this.channelCount = channelCount;
        this.profileName = profileName;
    }

    @Override
    public final void run() {
        BCGDemoGUI frame = new BCGDemoGUI(demoMode, channelCount, profileName);
        frame.pack();
        frame.setLocationRelativeTo(null); // move window to center
        frame.setVisible(true);
    }
}
