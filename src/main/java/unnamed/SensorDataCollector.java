/*
 * Runs a background thread that reads lines from the GUI's connection transport and parses them,
 * either as comma-separated text or as single hex numbers, depending on a global BCG mode flag.
 * Each read is appended to a StringBuilder output buffer held by the GUI. Before lines are split
 * out, one of three parsers may consume part of that buffer, depending on GUI flags: the firmware
 * header, the calibration steps or the parameter reply. Complete lines ending in the current
 * delimiter go to the chart panel (text) or to the raw chart (hex), and a trailing partial line
 * stays in the buffer for the next read.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public final class SensorDataCollector extends Thread {
    /**
     * All buffers, flags and charts are reached through static accessors on this GUI object, so
     * the collector keeps almost no state of its own.
     */
    private BCGDemoGUI gui;
    /**
     * Marks the end of a complete line in the buffer; it starts as CRLF, becomes "," when text
     * mode falls back to raw mode, and setDelimiter can also replace it.
     */
    private String delimiter;
    /**
     * Volatile so that a requestStop call from another thread is seen by the run loop.
     */
    private volatile boolean stopped = false;
    /**
     * A text line must have at least this many comma-separated fields to be charted: 6 normally,
     * 10 when the frame version is 2.
     */
    private int minFields;

    public SensorDataCollector(BCGDemoGUI gui) {
        super();
        this.gui = gui;
        this.setPriority(Thread.MAX_PRIORITY);
        this.delimiter = "\r\n";
        // Installs a fresh empty buffer on the GUI, discarding any data left from an earlier
        // collector.
        BCGDemoGUI.setOutputBuffer(gui, new StringBuilder());
        this.minFields = 6;
        if(BCGDemoGUI.getFrameVersion() == 2) {
            this.minFields = 10;
        }
    }

    public final void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Steps through calibration by the GUI's calibration state; each step waits until its marker
     * and a following delimiter are both buffered, otherwise it returns false and leaves the
     * buffer for the next read. True tells processTextData to skip line splitting for this read.
     */
    private boolean processCalibration()
    {
        int startIdx = -1;
        int endIdx = -1;
        String message;

        // While the mode is changing nothing is consumed, and false lets ordinary line splitting
        // go on.
        if (BCGDemoGUI.isModeChanging(this.gui)) {
            return false;
        }
        String data = BCGDemoGUI.getOutputBuffer(this.gui).toString();
        switch(BCGDemoGUI.getCalibrationState(this.gui)) {
            // State 0 deletes from index 0 through the START line, so any data buffered before the
            // marker is dropped as well.
            case 0:
                // Wait for start message START:
                startIdx = data.indexOf("START:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        message = data.substring(startIdx, endIdx);
                        BCGDemoGUI.getLogger().info(message);
                        int idx;
                        idx = message.indexOf("WARNING:");
                        if(idx != -1) {
                            String warning = message.substring(idx);
                            // Only this exact warning aborts: command state 0 stops
                            // processTextData routing to calibration, and the state is not
                            // advanced.
                            if(warning.equals("WARNING: Calibrate empty bed first.")) {
                                BCGDemoGUI.getOutputBuffer(this.gui).delete(0, endIdx + delimiter.length());
                                BCGDemoGUI.setCommandState(this.gui, 0);
                                this.gui.showErrorDialog("BCG calibration error", "WARNING: Calibrate empty bed first.");
                                return true;
                            } else {
                                this.gui.showMessage("BCG calibration", message.substring(idx));
                            }
                        }
                        BCGDemoGUI.getOutputBuffer(this.gui).delete(0, endIdx + delimiter.length());
                        // The monitor runs from 0 to 40, and its title uses the current command
                        // state as the phase number.
                        BCGDemoGUI.setProgressMonitor(this.gui, new ProgressMonitor(BCGDemoGUI.getFrame(this.gui),
                                "BCG calibration phase " + BCGDemoGUI.getCommandState(this.gui) + ":", "", 0, 40));
                        BCGDemoGUI.getProgressMonitor(this.gui).setProgress(0);
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                        return true;
                    }
                }
                break;
            // State 1 removes only the first P: line in place, leaving text before it for line
            // splitting; if that fails the whole buffer is cleared, and the state advances either
            // way.
            case 1:
                startIdx = data.indexOf("P:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        try {
                            message = data.substring(startIdx, endIdx);
                            BCGDemoGUI.getLogger().info(message);
                            BCGDemoGUI.getOutputBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        } catch(Exception e) {
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                            BCGDemoGUI.getOutputBuffer(this.gui).delete(0, BCGDemoGUI.getOutputBuffer(this.gui).length());
                        }
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                    }
                }
                break;
            // State 2 shows the END line, removes it in place and returns true.
            case 2:
                startIdx = data.indexOf("END:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        message = data.substring(startIdx, endIdx);
                        this.gui.showMessage("BCG calibration phase " + BCGDemoGUI.getCommandState(this.gui) + ":", message);
                        BCGDemoGUI.getOutputBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                        return true;
                    }
                }
                break;
            // Every later state handles one P: line, then sets command state 0 to end calibration
            // and moves the monitor to its maximum of 40 without advancing the state.
            default:
                startIdx = data.indexOf("P:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        try {
                            message = data.substring(startIdx, endIdx);
                            BCGDemoGUI.getLogger().info(message);
                            BCGDemoGUI.getOutputBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        } catch(Exception e) {
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                            BCGDemoGUI.getOutputBuffer(this.gui).delete(0, BCGDemoGUI.getOutputBuffer(this.gui).length());
                        }
                        BCGDemoGUI.setCommandState(this.gui, 0);
                        BCGDemoGUI.getProgressMonitor(this.gui).setProgress(40);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Expects five comma fields ending in the delimiter. Example: "100,2,3,70,512\r\n" splits into
     * five parts, and the fifth is cut at the delimiter to give 512.
     */
    private void parseParameters()
    {
        InfoEvent info = null;
        String data = BCGDemoGUI.getOutputBuffer(this.gui).toString();
        String[] splitData = data.split(",");
        // With four or fewer fields nothing is consumed and the request flag stays set, so parsing
        // is retried on the next read.
        if(splitData.length > 4) {
            // Cleared before parsing, so a reply that fails to parse is not retried.
            this.gui.parametersRequested = false;
            try {
                // Removes only through the first delimiter; any later lines stay buffered for line
                // splitting.
                BCGDemoGUI.getOutputBuffer(this.gui).delete(0, BCGDemoGUI.getOutputBuffer(this.gui).toString().indexOf(delimiter) + delimiter.length());
                int endIdx;
                info = new InfoEvent();
                info.toMicroG = Integer.valueOf(splitData[0]);
                info.varLevel1 = Integer.valueOf(splitData[1]);
                info.varLevel2 = Integer.valueOf(splitData[2]);
                info.strokeVol = Integer.valueOf(splitData[3]);
                info.tentativeStrokeVol = 0;
                if((endIdx = splitData[4].indexOf(delimiter)) != -1) {
                    info.signalRange = Integer.valueOf(splitData[4].substring(0, endIdx));
                } else {
                    // Used when the fifth field holds no delimiter, e.g. "512 " is trimmed to 512.
                    info.signalRange = Integer.valueOf(splitData[4].trim());
                }
                BCGDemoGUI.getLogger().info("Get parameters OK");
                this.gui.onInfoEvent(info);
                return;
            } catch(Exception e) {
                BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                this.gui.showErrorDialog(BCGDemoGUI.getTitleTextOf(this.gui), "Error: " + e.getLocalizedMessage());
                return;
            }
        }
    }

    /**
     * The first header text wins: once "Bed Sensor Demo" is found, "BCG Sensor" is not searched
     * even if that line is still incomplete. The firmware query flag is cleared only after a full
     * header line is removed.
     */
    private void parseSensorHeader()
    {
        String data = BCGDemoGUI.getOutputBuffer(this.gui).toString();
        int startIdx, endIdx;
        startIdx = data.indexOf("Bed Sensor Demo");
        if(startIdx != -1) {
            endIdx = data.indexOf(delimiter, startIdx);
            if(endIdx != -1) {
                String description = data.substring(startIdx, endIdx);
                this.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.gui), description);
                BCGDemoGUI.getOutputBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                BCGDemoGUI.setFwQueried(this.gui, false);
            }
        } else {
            startIdx = data.indexOf("BCG Sensor");
            if(startIdx != -1) {
                endIdx = data.indexOf(delimiter, startIdx);
                if(endIdx != -1) {
                    String description = data.substring(startIdx, endIdx);
                    this.gui.showMessage(BCGDemoGUI.getTitleTextOf(this.gui), description);
                    BCGDemoGUI.getOutputBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                    BCGDemoGUI.setFwQueried(this.gui, false);
                }
            }
        }
    }

    /**
     * Null, empty, and reads arriving while data is pending are dropped entirely, not buffered.
     */
    private void processTextData(String data)
    {
        if(data == null) {
            return;
        }
        if(BCGDemoGUI.isDataPending()) {
            return;
        }
        if(data.equals("")) {
            return;
        }
        if(BCGDemoGUI.isDebug(this.gui)) {
            System.out.print(data);
        }
        BCGDemoGUI.getOutputBuffer(this.gui).append(data);
        // At most one special parser runs per read, in this order: firmware header, calibration,
        // parameters.
        if(BCGDemoGUI.isFwQueried(this.gui)) {
            parseSensorHeader();
        } else if(BCGDemoGUI.getCommandState(this.gui) > 0) {
            // A consumed calibration marker skips line splitting, so complete lines wait for a
            // later read.
            if(processCalibration()) {
                return;
            }
        } else if(this.gui.parametersRequested) {
            parseParameters();
        }

        // Each complete line is taken from the front of the buffer. Example with minFields 6:
        // "1,2,3,4,5" is deleted without charting, while "1,2,3,4,5,6" is charted and counted.
        int idx = BCGDemoGUI.getOutputBuffer(this.gui).indexOf(delimiter);
        if(idx != -1) {
            while(idx != -1) {
                String line = BCGDemoGUI.getOutputBuffer(this.gui).substring(0, idx);
                String[] splitData = line.split("\\,");
                if(splitData != null) {
                    if(splitData.length > this.minFields - 1) {
                        try {
                            BCGDemoGUI.writeOutputOf(this.gui, line + "\n");
                            BCGDemoGUI.getChartPanel(this.gui).updateValues(splitData);
                            BCGDemoGUI.nextReceivedCount(this.gui);
                        } catch(Exception e) {
                            e.printStackTrace();
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                        }
                    }
                    try {
                        BCGDemoGUI.getOutputBuffer(this.gui).delete(0, idx + delimiter.length());
                    } catch(IndexOutOfBoundsException e1) {
                        e1.printStackTrace();
                        BCGDemoGUI.getLogger().severe(e1.getLocalizedMessage());
                        BCGDemoGUI.getOutputBuffer(this.gui).delete(0, BCGDemoGUI.getOutputBuffer(this.gui).length());
                    }
                }
                idx = BCGDemoGUI.getOutputBuffer(this.gui).indexOf(delimiter);
            }
        } else if(BCGDemoGUI.getOutputBuffer(this.gui).length() > 150) {
            // Long comma separated data without line breaks: switch to raw mode
            if(BCGDemoGUI.getOutputBuffer(this.gui).indexOf(",") != -1) {
                SwingUtilities.invokeLater(new ShowRawModeTask(this.gui));
                this.delimiter = ",";
                BCGDemoGUI.setBcgMode(false);
            }
        }
    }

    /**
     * Parses each delimited token as a hex number for the raw chart; with "," as the delimiter,
     * "1a,ff,3" charts 26 and 255 and keeps "3" until another comma arrives.
     */
    private void processHexData(String data)
    {
        if(data == null) {
            return;
        }
        if(BCGDemoGUI.isDataPending()) {
            return;
        }
        if(data.equals("")) {
            return;
        }
        // Line breaks mean the sensor sends BCG text data: switch to BCG mode
        if(data.contains("\r\n")) {
            SwingUtilities.invokeLater(new ShowBcgModeTask(this.gui));
            SensorDataCollector collector = BCGDemoGUI.getReaderThread(this.gui);
            collector.delimiter = "\r\n";
            BCGDemoGUI.setBcgMode(true);
            return;
        }

        BCGDemoGUI.getOutputBuffer(this.gui).append(data);
        if(BCGDemoGUI.isFwQueried(this.gui)) {
            parseSensorHeader();
        } else {
            if(this.gui.parametersRequested) {
                parseParameters();
            }
        }
        int idx = BCGDemoGUI.getOutputBuffer(this.gui).indexOf(delimiter);
        while(idx != -1) {
            String line = BCGDemoGUI.getOutputBuffer(this.gui).substring(0, idx);
            try {
                int num = Integer.parseInt(line, 16);
                BCGDemoGUI.writeOutputOf(this.gui, line + "\n");
                BCGDemoGUI.getRawChart(this.gui).addValue(0, num);
                BCGDemoGUI.getRawChart(this.gui).update();
            } catch(NumberFormatException e) {
                System.err.println("Data from sensor: " + BCGDemoGUI.getOutputBuffer(this.gui).toString());
                e.printStackTrace();
                BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
            }
            // The count goes up even when the token is not valid hex.
            BCGDemoGUI.nextReceivedCount(this.gui);
            try {
                BCGDemoGUI.getOutputBuffer(this.gui).delete(0, idx + delimiter.length());
            } catch(IndexOutOfBoundsException e1) {
                e1.printStackTrace();
                BCGDemoGUI.getLogger().severe(e1.getLocalizedMessage());
                BCGDemoGUI.getOutputBuffer(this.gui).delete(0, BCGDemoGUI.getOutputBuffer(this.gui).length());
            }
            idx = BCGDemoGUI.getOutputBuffer(this.gui).indexOf(delimiter);
        }
    }

    @Override
    public final void run() {
        // Each pass blocks in readLine and rereads the mode flag, so a mode switch applies from
        // the next read. An interrupt ends the loop.
        while (!stopped) {
            try {
                if(!BCGDemoGUI.isBcgMode()) {
                    processHexData(BCGDemoGUI.getBcgConnection(this.gui).getTransport().readLine());
                } else {
                    processTextData(BCGDemoGUI.getBcgConnection(this.gui).getTransport().readLine());
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
                BCGDemoGUI.getLogger().severe("Data collector interrupted");
                stopped = true;
            }
        }
    }

    /**
     * Only sets the flag; the loop exits after the current readLine returns.
     */
    public final void requestStop() {
        stopped = true;
    }

    /**
     * Disconnects the transport only when both the connection and its transport exist.
     */
    public final void closeSource() {
        LineSource lineSource = null;
        if (BCGDemoGUI.getBcgConnection(this.gui) != null) {
            lineSource = BCGDemoGUI.getBcgConnection(this.gui).getTransport();
        }
        if (lineSource != null)
            lineSource.disconnect();
    }

    /**
     * Runs parsing on the caller's thread against the same buffer the run loop uses; this class
     * does no locking around it.
     */
    public static void feedHexLine(SensorDataCollector receiver, String data) {
        receiver.processHexData(data);
    }

    public static void feedTextLine(SensorDataCollector receiver, String data) {
        receiver.processTextData(data);
    }

}
