/*
 * Opens the parameters dialog. On a TCP link it fills the dialog at once from the HTTP API. On
 * other links the dialog opens empty, and the node's later answer fills it.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that opens the parameters dialog with the node's parameters.
 */
public final class ParametersListener implements ActionListener {
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     */
    public ParametersListener(BCGDemoGUI frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // This stays null on non-TCP links, so the dialog opens without values.
        InfoEvent parameters = null;
        if (BCGDemoGUI.isTcp(frame)) {
            String host = BCGDemoGUI.getProperties(frame).getProperty("demo.tcp.connection.params").split(":")[0];
            parameters = BCGDemoGUI.getBcgConnection(frame).getParams(host);
        }
        // The dialog is stored before requestParams, so InfoTask can find it when the answer
        // arrives.
        BCGDemoGUI.setParametersDialog(frame, new ParametersDialog(frame, parameters));
        if (!BCGDemoGUI.isTcp(frame)) {
            // the answer fills the dialog
            frame.parametersRequested = true;
            BCGDemoGUI.getBcgConnection(frame).requestParams();
        }
        BCGDemoGUI.getParametersDialog(frame).showDialog();
    }
}
