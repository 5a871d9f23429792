package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.JOptionPane;

/**
 * Shows an information message dialog.
 */
public final class MessageTask implements Runnable {
    private BCGDemoGUI frame;
    private String text;
    private String title;

    /**
     * @param frame the main GUI
     * @param text the message
     * @param title the dialog title
     */
    public MessageTask(BCGDemoGUI frame, String text, String title) {
        this.frame = frame;
        this.text = text;
        this.title = title;
    }

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(BCGDemoGUI.getFrame(frame), text, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
