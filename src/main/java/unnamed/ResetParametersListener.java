/*
 * Handles the Reset button by asking the node to restore its default parameters and then
 * refreshing the shown values. Over TCP it sends set_default_pars to the configured host and, when
 * the reply reports errno 0, reads the parameters back into the GUI's onInfoEvent. Otherwise it
 * sends a reset frame or the rst_par; text command, depending on the device mode.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.json.JsonObject;
import javax.swing.SwingUtilities;

final class ResetParametersListener implements ActionListener
{
    /**
     * Package-visible because DelayedRefreshTask reaches the dialog and its GUI through this
     * field.
     */
    final ParametersDialog dialog;

    ResetParametersListener(ParametersDialog dialog, BCGDemoGUI gui)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
        if (BCGDemoGUI.isTcp(this.dialog.gui))
        {
            this.dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            String connectionParametersString = BCGDemoGUI.getProperties(this.dialog.gui).getProperty("demo.tcp.connection.params");

            String[] parts = connectionParametersString.split(":");
            String host = parts[0];

            JsonObject jsonMessage = BCGDemoGUI.getBcgConnection(this.dialog.gui).sendCommand(host, "set_default_pars");

            // Success needs a reply that exists, has an errno key and has errno 0; a missing reply
            // or a missing key counts as failure.
            if (jsonMessage != null && jsonMessage.containsKey("errno") && jsonMessage.getJsonNumber("errno").intValue() == 0)
            {
                this.dialog.setCursor(null);

                this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Set default parameters OK");

                InfoEvent infoEvent = BCGDemoGUI.getBcgConnection(this.dialog.gui).getParams(host);

                if (infoEvent != null)
                {
                    this.dialog.gui.onInfoEvent(infoEvent);
                }
                else
                {
                    this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Refresh parameters failed");
                }
            }
            else
            {
                this.dialog.setCursor(null);
                this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Set default parameters failed");
            }

            this.dialog.setCursor(null);
        }
        else
        {
            BcgDevice bcgDevice = BCGDemoGUI.getBcgConnection(this.dialog.gui);

            // The choice between frame and text follows the device's own binaryMode flag, while
            // the delayed refresh below follows the GUI's protocol setting.
            if (bcgDevice.binaryMode)
            {
                bcgDevice.sendFrame(1, 519);
            }
            else
            {
                bcgDevice.sendAndRead("rst_par;", false);
            }

            // Read parameters back from node if using ASCII protocol
            if (!BCGDemoGUI.isBinaryProtocol(this.dialog.gui))
            {
                // Refresh the parameters after a delay
                SwingUtilities.invokeLater(new DelayedRefreshTask(this));
            }
        }
    }
}
