package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * Shows notifications in the system tray, or logs them where there is no
 * tray.
 */
public final class TrayNotifier {
    public final boolean traySupported = SystemTray.isSupported();
    public TrayIcon trayIcon;

    /**
     * @param caption notification caption
     * @param text notification text
     * @param type notification type
     */
    public final void displayMessage(String caption, String text, TrayIcon.MessageType type) {
        if (traySupported && trayIcon != null) {
            trayIcon.displayMessage(caption, text, type);
        } else {
            BCGDemoGUI.getLogger().info(caption + ": " + text);
        }
    }
}
