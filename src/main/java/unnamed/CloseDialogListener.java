/*
 * Closes the parameters dialog when its Close button fires: it disposes the window, then clears
 * the dialog reference held by the main GUI.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener
{
    private ParametersDialog dialog;

    CloseDialogListener(ParametersDialog dialog, BCGDemoGUI gui)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
        this.dialog.dispose();
        BCGDemoGUI.setParametersDialog(this.dialog.gui, null);
    }
}
