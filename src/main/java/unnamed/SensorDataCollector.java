package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.CardLayout;

import javax.swing.ProgressMonitor;

public final class SensorDataCollector extends Thread {
    private BCGDemoGUI gui;
    private String delimiter;
    private boolean stopped = false;
    private int minFields;

    public SensorDataCollector(BCGDemoGUI gui) {
        super();
        this.gui = gui;
        this.setPriority(Thread.MAX_PRIORITY);
        BCGDemoGUI.getConnection(gui);
        this.delimiter = "\r\n";
        BCGDemoGUI.setBuffer(gui, new StringBuilder());
        this.minFields = 6;
        if(BCGDemoGUI.getSensorType() == 2) {
            this.minFields = 10;
        }
    }

    public final void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    private boolean processCalibration()
    {
        int startIdx = -1;
        int endIdx = -1;
        String message;

        if (BCGDemoGUI.isCalibrationCanceled(this.gui)) {
            return false;
        }
        String data = BCGDemoGUI.getBuffer(this.gui).toString();
        switch(BCGDemoGUI.getCalibrationState(this.gui)) {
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
                            if(warning.equals("WARNING: Calibrate empty bed first.")) {
                                BCGDemoGUI.getBuffer(this.gui).delete(0, endIdx + delimiter.length());
                                BCGDemoGUI.setCalibrationPhase(this.gui, 0);
                                this.gui.showError("BCG calibration error", "WARNING: Calibrate empty bed first.");
                                return true;
                            } else {
                                this.gui.showInfo("BCG calibration", message.substring(idx));
                            }
                        }
                        BCGDemoGUI.getBuffer(this.gui).delete(0, endIdx + delimiter.length());
                        BCGDemoGUI.setProgressMonitor(this.gui, new ProgressMonitor(BCGDemoGUI.getFrame(this.gui),
                                "BCG calibration phase " + BCGDemoGUI.getCalibrationPhase(this.gui) + ":", "", 0, 40));
                        BCGDemoGUI.getProgressMonitor(this.gui).setProgress(0);
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                        return true;
                    }
                }
                break;
            case 1:
                startIdx = data.indexOf("P:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        try {
                            message = data.substring(startIdx, endIdx);
                            BCGDemoGUI.getLogger().info(message);
                            BCGDemoGUI.getBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        } catch(Exception e) {
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                            BCGDemoGUI.getBuffer(this.gui).delete(0, BCGDemoGUI.getBuffer(this.gui).length());
                        }
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                    }
                }
                break;
            case 2:
                startIdx = data.indexOf("END:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        message = data.substring(startIdx, endIdx);
                        this.gui.showInfo("BCG calibration phase " + BCGDemoGUI.getCalibrationPhase(this.gui) + ":", message);
                        BCGDemoGUI.getBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        BCGDemoGUI.advanceCalibrationState(this.gui);
                        return true;
                    }
                }
                break;
            default:
                startIdx = data.indexOf("P:");
                if(startIdx != -1) {
                    endIdx = data.indexOf(delimiter, startIdx);
                    if(endIdx != -1) {
                        try {
                            message = data.substring(startIdx, endIdx);
                            BCGDemoGUI.getLogger().info(message);
                            BCGDemoGUI.getBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                        } catch(Exception e) {
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                            BCGDemoGUI.getBuffer(this.gui).delete(0, BCGDemoGUI.getBuffer(this.gui).length());
                        }
                        BCGDemoGUI.setCalibrationPhase(this.gui, 0);
                        BCGDemoGUI.getProgressMonitor(this.gui).setProgress(40);
                    }
                }
                break;
        }
        return false;
    }

    private void parseParameters()
    {
        InfoEvent info = null;
        String data = BCGDemoGUI.getBuffer(this.gui).toString();
        String[] splitData = data.split(",");
        if(splitData.length > 4) {
            this.gui.active = false;
            try {
                BCGDemoGUI.getBuffer(this.gui).delete(0, BCGDemoGUI.getBuffer(this.gui).toString().indexOf(delimiter) + delimiter.length());
                int endIdx;
                info = new InfoEvent();
                info.firstValue = Integer.valueOf(splitData[0]);
                info.secondValue = Integer.valueOf(splitData[1]);
                info.thirdValue = Integer.valueOf(splitData[2]);
                info.fourthValue = Integer.valueOf(splitData[3]);
                info.fixedValue = 0;
                if((endIdx = splitData[4].indexOf(delimiter)) != -1) {
                    info.fifthValue = Integer.valueOf(splitData[4].substring(0, endIdx));
                } else {
                    info.fifthValue = Integer.valueOf(splitData[4].trim());
                }
                BCGDemoGUI.getLogger().info("Get parameters OK");
                this.gui.applyParameters(info);
                return;
            } catch(Exception e) {
                BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                this.gui.showError(BCGDemoGUI.getDialogTitle(this.gui), "Error: " + e.getLocalizedMessage());
                return;
            }
        }
    }

    private void parseSensorHeader()
    {
        String data = BCGDemoGUI.getBuffer(this.gui).toString();
        int startIdx, endIdx;
        startIdx = data.indexOf("Bed Sensor Demo");
        if(startIdx != -1) {
            endIdx = data.indexOf(delimiter, startIdx);
            if(endIdx != -1) {
                String description = data.substring(startIdx, endIdx);
                this.gui.showInfo(BCGDemoGUI.getDialogTitle(this.gui), description);
                BCGDemoGUI.getBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                BCGDemoGUI.setAwaitingHeader(this.gui, false);
            }
        } else {
            startIdx = data.indexOf("BCG Sensor");
            if(startIdx != -1) {
                endIdx = data.indexOf(delimiter, startIdx);
                if(endIdx != -1) {
                    String description = data.substring(startIdx, endIdx);
                    this.gui.showInfo(BCGDemoGUI.getDialogTitle(this.gui), description);
                    BCGDemoGUI.getBuffer(this.gui).delete(startIdx, endIdx + delimiter.length());
                    BCGDemoGUI.setAwaitingHeader(this.gui, false);
                }
            }
        }
    }

    private void processTextData(String data)
    {
        if(data == null) {
            return;
        }
        if(BCGDemoGUI.isPaused()) {
            return;
        }
        if(data.equals("")) {
            return;
        }
        if(BCGDemoGUI.isEchoEnabled(this.gui)) {
            System.out.print(data);
        }
        BCGDemoGUI.getBuffer(this.gui).append(data);
        if(BCGDemoGUI.isAwaitingHeader(this.gui)) {
            parseSensorHeader();
        } else if(BCGDemoGUI.getCalibrationPhase(this.gui) > 0) {
            if(processCalibration()) {
                return;
            }
        } else if(this.gui.active) {
            parseParameters();
        }

        int idx = BCGDemoGUI.getBuffer(this.gui).indexOf(delimiter);
        if(idx != -1) {
            while(idx != -1) {
                String line = BCGDemoGUI.getBuffer(this.gui).substring(0, idx);
                String[] splitData = line.split("\\,");
                if(splitData != null) {
                    if(splitData.length > this.minFields - 1) {
                        try {
                            BCGDemoGUI.appendRawText(this.gui, line + "\n");
                            BCGDemoGUI.getBcgModel(this.gui).addSample(splitData);
                            BCGDemoGUI.refreshView(this.gui);
                        } catch(Exception e) {
                            e.printStackTrace();
                            BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
                        }
                    }
                    try {
                        BCGDemoGUI.getBuffer(this.gui).delete(0, idx + delimiter.length());
                    } catch(IndexOutOfBoundsException e1) {
                        e1.printStackTrace();
                        BCGDemoGUI.getLogger().severe(e1.getLocalizedMessage());
                        BCGDemoGUI.getBuffer(this.gui).delete(0, BCGDemoGUI.getBuffer(this.gui).length());
                    }
                }
                idx = BCGDemoGUI.getBuffer(this.gui).indexOf(delimiter);
            }
        } else if(BCGDemoGUI.getBuffer(this.gui).length() > 150) {
            // Long comma separated data without line breaks: switch to raw mode
            if(BCGDemoGUI.getBuffer(this.gui).indexOf(",") != -1) {
                CardLayout cl = (CardLayout)BCGDemoGUI.getCardPanel(this.gui).getLayout();
                cl.show(BCGDemoGUI.getCardPanel(this.gui), "RAW");
                BCGDemoGUI.getRawButton(this.gui).setSelected(true);
                this.delimiter = ",";
                BCGDemoGUI.setBcgMode(false);
            }
        }
    }

    private void processHexData(String data)
    {
        if(data == null) {
            return;
        }
        if(BCGDemoGUI.isPaused()) {
            return;
        }
        if(data.equals("")) {
            return;
        }
        BCGDemoGUI.getConnection(this.gui);
        // Line breaks mean the sensor sends BCG text data: switch to BCG mode
        if(data.contains("\r\n")) {
            CardLayout cl = (CardLayout)BCGDemoGUI.getCardPanel(this.gui).getLayout();
            cl.show(BCGDemoGUI.getCardPanel(this.gui), "BCG");
            BCGDemoGUI.getBcgButton(this.gui).setSelected(true);
            SensorDataCollector collector = BCGDemoGUI.getDataCollector(this.gui);
            BCGDemoGUI.getConnection(this.gui);
            collector.delimiter = "\r\n";
            BCGDemoGUI.setBcgMode(true);
            return;
        }

        BCGDemoGUI.getBuffer(this.gui).append(data);
        if(BCGDemoGUI.isAwaitingHeader(this.gui)) {
            parseSensorHeader();
        } else {
            if(this.gui.active) {
                parseParameters();
            }
        }
        int idx = BCGDemoGUI.getBuffer(this.gui).indexOf(delimiter);
        while(idx != -1) {
            String line = BCGDemoGUI.getBuffer(this.gui).substring(0, idx);
            try {
                int num = Integer.parseInt(line, 16);
                BCGDemoGUI.appendRawText(this.gui, line + "\n");
                BCGDemoGUI.getRawModel(this.gui).addValue(0, num);
                BCGDemoGUI.getRawModel(this.gui).update();
            } catch(NumberFormatException e) {
                System.err.println("Data from sensor: " + BCGDemoGUI.getBuffer(this.gui).toString());
                e.printStackTrace();
                BCGDemoGUI.getLogger().severe(e.getLocalizedMessage());
            }
            BCGDemoGUI.refreshView(this.gui);
            try {
                BCGDemoGUI.getBuffer(this.gui).delete(0, idx + delimiter.length());
            } catch(IndexOutOfBoundsException e1) {
                e1.printStackTrace();
                BCGDemoGUI.getLogger().severe(e1.getLocalizedMessage());
                BCGDemoGUI.getBuffer(this.gui).delete(0, BCGDemoGUI.getBuffer(this.gui).length());
            }
            idx = BCGDemoGUI.getBuffer(this.gui).indexOf(delimiter);
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                if(!BCGDemoGUI.isBcgMode()) {
                    processHexData(BCGDemoGUI.getConnection(this.gui).getLineSource().readLine());
                } else {
                    processTextData(BCGDemoGUI.getConnection(this.gui).getLineSource().readLine());
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
                BCGDemoGUI.getLogger().severe("Data collector interrupted");
                stopped = true;
            }
        }
    }

    public final void requestStop() {
        stopped = true;
    }

    public final void closeSource() {
        LineSource lineSource = null;
        if (BCGDemoGUI.getConnection(this.gui) != null) {
            lineSource = BCGDemoGUI.getConnection(this.gui).getLineSource();
        }
        if (lineSource != null)
            lineSource.close();
    }

    public static void feedHexLine(SensorDataCollector receiver, String data) {
        receiver.processHexData(data);
    }

    public static void feedTextLine(SensorDataCollector receiver, String data) {
        receiver.processTextData(data);
    }

}
