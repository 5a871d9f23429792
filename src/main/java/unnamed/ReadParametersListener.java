/*
 * Handles the Read button. In TCP mode it fetches the parameters directly from the configured host
 * and hands them to the GUI's onInfoEvent; otherwise it only asks the connection to request them.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReadParametersListener implements ActionListener
{
    private ParametersDialog dialog;

    ReadParametersListener(ParametersDialog dialog, BCGDemoGUI gui)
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

            // Only the text before the first colon is used as the host: "node1:7000" gives
            // "node1", and a value with no colon is used whole.
            String[] parts = connectionParametersString.split(":");
            String host = parts[0];

            InfoEvent infoEvent = BCGDemoGUI.getBcgConnection(this.dialog.gui).getParams(host);

            dialog.setCursor(null);

            if (infoEvent != null)
            {
                this.dialog.gui.onInfoEvent(infoEvent);
            }
            else
            {
                this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Read parameters failed");
            }
        }
        else
        {
            this.dialog.gui.parametersRequested = true;
            BCGDemoGUI.getBcgConnection(this.dialog.gui).requestParams();
        }
    }
}
