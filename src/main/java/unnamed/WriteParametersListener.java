/*
 * Handles the Write button by sending the dialog's field values to the node. Over TCP the values
 * go to the configured host through setParams, and the reply's errno decides which message is
 * shown. Otherwise they are sent as a binary frame or as a set_par text command, chosen by the
 * device's binaryMode flag.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.json.JsonObject;

final class WriteParametersListener implements ActionListener
{
    private ParametersDialog dialog;

    WriteParametersListener(ParametersDialog dialog, BCGDemoGUI gui)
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

            JsonObject jsonMessage = BCGDemoGUI.getBcgConnection(this.dialog.gui).setParams(host, this.dialog.getParameters());

            dialog.setCursor(null);

            if (jsonMessage != null && jsonMessage.containsKey("errno") && jsonMessage.getJsonNumber("errno").intValue() == 0)
            {
                this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Set parameters OK");
            }
            else
            {
                this.dialog.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.dialog.gui), "Set parameters failed");
            }
        }
        else
        {
            BcgDevice bcgDevice = BCGDemoGUI.getBcgConnection(this.dialog.gui);

            // A null result means a field failed to parse and getParameters has already shown the
            // error, so nothing is sent.
            InfoEvent infoEvent = this.dialog.getParameters();

            if (infoEvent != null)
            {
                if (bcgDevice.binaryMode)
                {
                    // 21 bytes: five little-endian 4-byte ints, which make 20 bytes, then one byte
                    // for toMicroG; any further put would overflow the buffer.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(21);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    byteBuffer.putInt(infoEvent.varLevel1);
                    byteBuffer.putInt(infoEvent.varLevel2);
                    byteBuffer.putInt(infoEvent.strokeVol);
                    byteBuffer.putInt(infoEvent.tentativeStrokeVol);
                    byteBuffer.putInt(infoEvent.signalRange);

                    // The cast keeps only the low 8 bits, so 300 becomes 44.
                    byteBuffer.put((byte) infoEvent.toMicroG);

                    bcgDevice.sendFrameData(1, 517, byteBuffer.array());
                }
                else
                {
                    // The text command carries five values and leaves out tentativeStrokeVol;
                    // values 1, 2, 3, 4 and 6 give set_par,1,2,3,4,6;.
                    String dataString = "set_par," + infoEvent.toMicroG + "," + infoEvent.varLevel1 + "," + infoEvent.varLevel2 + "," + infoEvent.strokeVol + "," + infoEvent.signalRange + ";";
                    bcgDevice.sendAndRead(dataString, false);
                }
            }
        }
    }
}
