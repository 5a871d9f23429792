package unnamed;

/**
 * Receives the data, command results and errors that a BcgDevice gets from
 * the BCG sensor node.
 */
public interface DataListener {

    /**
     * @param textLine received text
     */
    void writeLine(String textLine);

    /**
     * @param frame received BCG data frame
     */
    void onDataFrame(DataFrame frame);

    /**
     * @param data received raw sample
     */
    void onLoggerData(int data);

    /**
     * @param ch1 raw sample of channel 1
     * @param ch2 raw sample of channel 2
     */
    void onTwoChannelData(int ch1, int ch2);

    /**
     * @param event module information of the node
     */
    void onStatusEvent(ModuleInfo event);

    /**
     * @param details error reported by the node
     */
    void onStatusError(String details);

    /**
     * @param event parameters of the node
     */
    void onInfoEvent(InfoEvent event);

    /**
     * @param details name of the mode the node returned to
     */
    void onModeReset(String details);

    /**
     * @param code      command id
     * @param text      result text
     * @param errorCode status returned by the node, or null
     */
    void onCommandResult(int code, String text, Integer errorCode);

    /**
     * @param title dialog title
     * @param text  error text
     */
    void showErrorDialog(String title, String text);
}
