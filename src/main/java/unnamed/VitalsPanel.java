/*
 * Builds and updates the live vitals view: two combo boxes choose which of four series each
 * WaveformChart plots, two labels show the latest chosen values, and a caption plus signal label
 * show signal level or device status. The constructor reads font sizes, chart settings and value
 * ranges from the frame's properties and lays everything out with GroupLayout inside one inner
 * panel. updateValues takes one split device record per call, parses it, feeds both charts and
 * labels, and refreshes the charts; reset blanks the view. The two selection listeners reach into
 * mainCombo, secondaryCombo, the charts, seriesNames and showAxisTitle directly, which is why
 * those fields are package-private.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.math.RoundingMode;
import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;

/**
 * A panel that shows the current heart rate, respiration rate,
 * stroke volume, and variability values with two chart windows, one
 * a main chart and one a secondary chart.  Includes a select box for
 * each chart to enable the user to display different parameters.
 * Also shows the current signal or status information provided by
 * the device.
 */
public final class VitalsPanel extends JPanel {
    /**
     * Its selected index, 0 to 3, picks the series used for mainChart in updateValues and becomes
     * the chart's range index in MainChartSelectListener.
     */
    JComboBox mainCombo;
    /**
     * Works like mainCombo for secondaryChart and starts at index 3.
     */
    JComboBox secondaryCombo;
    private JLabel mainValueLabel;
    private JLabel secondaryValueLabel;
    /**
     * Gets one value in series 0 per updateValues call; MainChartSelectListener also clears and
     * refills it when the selection changes.
     */
    WaveformChart mainChart;
    WaveformChart secondaryChart;
    private JLabel signalLabel;
    /**
     * Names in series index order: heart rate, respiration rate, stroke volume, HRV. This order
     * must match the switch cases in updateValues and the ranges array built in the constructor,
     * because one combo index is used for all three.
     */
    String[] seriesNames;
    /**
     * Read once from the properties; the selection listeners check it before setting an axis
     * title.
     */
    boolean showAxisTitle;
    private BCGDemoGUI frame;

    /**
     * @param frame the main GUI
     * @param frameSize the size of the main chart
     */
    public VitalsPanel(BCGDemoGUI frame, Dimension frameSize) {
        super();
        this.frame = frame;
        setBackground(BCGDemoGUI.getBackgroundColor(frame));

        // default values for charts
        seriesNames = new String[] {"Heart Rate [1/min]",
                                    "Respiration Rate [1/min]",
                                    "Relative Stroke Volume",
                                    "Heart Rate Variability [ms]"};

        // main chart displays heart rate values by default & allows selection
        // by the user
        mainCombo = new JComboBox<String>(seriesNames);
        mainCombo.setFont(new Font("SansSerif", Font.PLAIN, 25));
        // The listener holds this half-built panel, but it only runs on a later user selection, by
        // which time mainChart exists.
        mainCombo.addActionListener(new MainChartSelectListener(this, frame));

        // secondary chart displays HRV values by default & allows selection
        // by the user
        secondaryCombo = new JComboBox<String>(seriesNames);
        secondaryCombo.setFont(new Font("SansSerif", Font.PLAIN, 20));
        // The index is set before the listener is attached. Otherwise this call would fire
        // SecondaryChartSelectListener while secondaryChart is still null, and its clearSeries
        // call would throw NullPointerException.
        secondaryCombo.setSelectedIndex(3); // default to HRV display
        secondaryCombo.addActionListener(new SecondaryChartSelectListener(this, frame));

        // value displays
        int mainFontSize = Integer.parseInt(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.main.value.font.size"));
        // Each numeric property must be plain integer text; anything else makes parseInt throw
        // NumberFormatException and the panel is not built.
        int secondaryFontSize = Integer.parseInt(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.sec.value.font.size"));
        mainValueLabel = new JLabel("---");
        // mainFontSize is also used as the label's preferred height in the vertical layout group
        // below, and secondaryFontSize plays the same role for its label.
        mainValueLabel.setFont(new Font("SansSerif", Font.BOLD, mainFontSize));
        secondaryValueLabel = new JLabel("---");
        secondaryValueLabel.setFont(new Font("SansSerif", Font.BOLD, secondaryFontSize));

        // signal/status fields
        String title = "Signal level:";
        // Frame version 1 uses the "Signal level:" caption; any other version gets "Status:".
        if (BCGDemoGUI.getFrameVersion() != 1) {
            title = "Status:";
        }
        // The caption label is stored on the frame, not in this panel. Both layout groups fetch it
        // back through getStatusLabel, so it must be set before the layout is built.
        BCGDemoGUI.setStatusLabel(frame, new JLabel(title));
        BCGDemoGUI.getStatusLabel(frame).setFont(new Font("SansSerif", Font.PLAIN, 22));

        String initValue = "0";
        if (BCGDemoGUI.getFrameVersion() != 1) {
            // initially set to placeholder
            initValue = "---";
        }
        // For version 1 the label starts at "0" in red, matching updateValues, where any numeric
        // level under 3000 is red. Other versions start with a black "---" placeholder.
        signalLabel = new JLabel(initValue);
        signalLabel.setForeground(Color.RED); // initial value is below threshold
        if (BCGDemoGUI.getFrameVersion() != 1) {
            signalLabel.setForeground(Color.BLACK); // initially set to placeholder
        }
        signalLabel.setFont(new Font("SansSerif", Font.PLAIN, 22));

        // main chart settings
        int points = Integer.parseInt(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.chart.points"));
        // Boolean.parseBoolean gives true only for "true", ignoring case; any other text, or null,
        // gives false.
        showAxisTitle = Boolean.parseBoolean(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.show.chart.axis.title"));
        boolean useAA = Boolean.parseBoolean(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.chart.use.aa"));
        int paintInterval = Integer.parseInt(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.chart.paint.latency"));
        int fontSize = Integer.parseInt(BCGDemoGUI.getProperties(frame).getProperty(
            "demo.chart.font.size"));
        Font chartFont = new Font("SansSerif", Font.PLAIN, fontSize);

        // value range settings for the main and secondary charts
        String heartRateRange = BCGDemoGUI.getProperties(frame).getProperty(
             "demo.main.chart.heart.rate.range");
        String respirationRateRange = BCGDemoGUI.getProperties(frame).getProperty(
            "demo.main.chart.respiration.rate.range");
        String strokeVolumeRange = BCGDemoGUI.getProperties(frame).getProperty(
            "demo.main.chart.stroke.volume.range");
        String hrvRange = BCGDemoGUI.getProperties(frame).getProperty(
            "demo.main.chart.heart.rate.variability.range");
        // The order matches seriesNames, so a combo index also indexes ranges. Both charts get the
        // whole array; the main chart is built with 0 and the secondary with 3 in the argument
        // after ranges, matching their default selections.
        String[] ranges = new String[] {heartRateRange, respirationRateRange, strokeVolumeRange, hrvRange};

        String graphInfo = "Time [10 s. / div]";
        String mainAxisTitle = "";
        // Axis titles follow the default selections: seriesNames[0] for the main chart,
        // seriesNames[3] for the secondary chart.
        if (this.showAxisTitle) {
            mainAxisTitle = seriesNames[0];
        }
        // The caller's frameSize sets the main chart's size; the secondary chart below gets a
        // fixed 350 x 250.
        mainChart = new WaveformChart(frameSize, chartFont, BCGDemoGUI.getBackgroundColor(frame),
            1, ranges, 0, graphInfo, mainAxisTitle, useAA, points, paintInterval);

        // default series for the secondary chart is HRV
        String secondaryAxisTitle = "";
        if (this.showAxisTitle) {
            secondaryAxisTitle = seriesNames[3];
        }

        // fill the chart with zero values
        for (int i = 0; i < points; i++) {
            // Adds `points` zero values with a refresh after each, so the chart starts with zeros
            // rather than no data. The selection listeners refill with 60 zeros instead.
            mainChart.addValue(0, 0.0d);
            mainChart.refresh();
        }

        Dimension chartSize = new Dimension(350, 250);
        secondaryChart = new WaveformChart(chartSize, chartFont,
            BCGDemoGUI.getBackgroundColor(frame),
            1, ranges, 3, graphInfo, secondaryAxisTitle,
            useAA, points, paintInterval);

        for (int i = 0; i < points; i++) {
            secondaryChart.addValue(0, 0.0d);
            secondaryChart.refresh();
        }

        // contained panel for layout
        JPanel signalPanel = new JPanel();
        signalPanel.setBackground(BCGDemoGUI.getBackgroundColor(frame));
        GroupLayout panelLayout = new GroupLayout(signalPanel);
        signalPanel.setLayout(panelLayout);
        // With automatic gaps off, only the explicit addGap(15) and addGap(25) calls put space
        // between components.
        panelLayout.setAutoCreateGaps(false);
        panelLayout.setAutoCreateContainerGaps(false);

        // Horizontal arrangement: a left column holds the two value labels, the two combos and a
        // row of status caption, 15 px, signal label; then comes 15 px; then a right column with
        // both charts.
        panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelLayout.createSequentialGroup()
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mainValueLabel,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                        .addComponent(mainCombo,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                        .addComponent(secondaryValueLabel,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                        .addComponent(secondaryCombo,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(BCGDemoGUI.getStatusLabel(frame),
                                GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE))
                        .addGap(15)
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(signalLabel,
                                GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE))))
                    .addGap(15)
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mainChart,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)
                        .addComponent(secondaryChart,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)))));

        // Vertical arrangement: two bands 15 px apart. The main band stacks mainValueLabel and
        // mainCombo 25 px apart, centered against mainChart. The secondary band stacks
        // secondaryValueLabel, secondaryCombo and the caption/signal row, 25 px apart, centered
        // against secondaryChart. GroupLayout needs every component in both the horizontal and
        // vertical groups, so a component added to one must also be added to the other.
        panelLayout.setVerticalGroup(panelLayout.createSequentialGroup()
            // main chart
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(panelLayout.createSequentialGroup()
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(mainValueLabel, GroupLayout.PREFERRED_SIZE,
                            mainFontSize, GroupLayout.PREFERRED_SIZE))
                    .addGap(25)
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(mainCombo)))
                .addComponent(mainChart, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(15)
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(panelLayout.createSequentialGroup()
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(secondaryValueLabel, GroupLayout.PREFERRED_SIZE,
                            secondaryFontSize, GroupLayout.PREFERRED_SIZE))
                    .addGap(25)
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(secondaryCombo))
                    .addGap(25)
                    .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(BCGDemoGUI.getStatusLabel(frame))
                        .addComponent(signalLabel)))
                .addComponent(secondaryChart, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        // Linked components take the largest preferred width in their set. The two value labels
        // stay equal in width, and the secondary chart widens to the main chart's width if the
        // main chart is wider than 350 px.
        panelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
            mainValueLabel, secondaryValueLabel
        });
        panelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
            mainChart, secondaryChart
        });

        // The inner panel is added to this JPanel, which uses its default FlowLayout.
        this.add(signalPanel); // add the contained panel to this one
    }

    /**
     * Blanks both value labels and the signal label and clears both charts without adding zero
     * values. The signal label turns black whatever the frame version.
     */
    public final void reset() {
        mainValueLabel.setText("---");
        mainChart.clear();
        secondaryValueLabel.setText("---");
        secondaryChart.clear();
        signalLabel.setText("---");
        signalLabel.setForeground(Color.BLACK);
    }

    /**
     * Expects values in this order: [0] calibration progress, [1] heart rate, [2] respiration
     * rate, [3] stroke volume, [4] HRV, [5] signal strength, [6] status. [0] is read only while
     * calibrating, and [6] only when frame version > 1. Fields 1 to 5 must parse as doubles ("NaN"
     * is accepted), or NumberFormatException ends the update partway. An array too short for the
     * fields read throws ArrayIndexOutOfBoundsException.
     */
    public final void updateValues(final String[] values) {
        // updates the main, secondary, and signal level/status fields of the
        // panel.

        int mainIndex = mainCombo.getSelectedIndex();
        int secondaryIndex = secondaryCombo.getSelectedIndex();
        String heartRateText = null; // values[1]
        String respirationRateText = null; // values[2]
        String strokeVolumeText = null; // values[3]
        String hrvText = null; // values[4]
        String signalStrengthText = null; // values[5]
        String statusText = null; // values[6]
        String progressText = null; // values[0]
        double heartRate = 0d;
        double respirationRate = 0d;
        double strokeVolume = 0d;
        double hrv = 0d;
        double signalStrength = 0d;
        double status = 1d;

        // check for calibration in progress and update progress dialog value
        if (!BCGDemoGUI.isBinaryProtocol(frame) &&
            !BCGDemoGUI.isTcp(frame) &&
            BCGDemoGUI.getCommandState(frame) > 0) {
            // A canceled progress monitor is replaced by a new one whose title includes the
            // current command state and whose range is 0 to 40. The new monitor then gets the
            // progress below.
            if (BCGDemoGUI.getProgressMonitor(frame).isCanceled()) {
                // reset the dialog (canceled)
                BCGDemoGUI.setProgressMonitor(frame, new ProgressMonitor(
                        BCGDemoGUI.getFrame(frame), "BCG calibration phase " +
                            BCGDemoGUI.getCommandState(frame) + ":",
                        "", 0, 40));
            }

            progressText = values[0]; // progress value
            // The progress text must be integer text, for example "12"; text like "12.5" makes
            // Integer.valueOf throw NumberFormatException.
            int progress = Integer.valueOf(progressText).intValue();
            BCGDemoGUI.getProgressMonitor(frame).setProgress(progress);
        }

        // get values from device
        heartRateText = values[1];
        heartRate = Double.parseDouble(heartRateText);
        respirationRateText = values[2];
        respirationRate = Double.parseDouble(respirationRateText);
        strokeVolumeText = values[3];
        strokeVolume = Double.parseDouble(strokeVolumeText);
        hrvText = values[4];
        hrv = Double.parseDouble(hrvText);
        signalStrengthText = values[5];
        signalStrength = Double.parseDouble(signalStrengthText);
        // Only frames newer than version 1 carry the status field; otherwise status keeps its
        // default of 1.
        if (BCGDemoGUI.getFrameVersion() > 1) {
            statusText = values[6];
            status = Double.parseDouble(statusText);
        }

        // update clinical parameters
        double chartValue = 0d;
        String valueText = "";
        // Picks the reading for the main series by combo index. An index outside 0 to 3 leaves
        // chartValue at 0 and valueText empty.
        switch(mainIndex) {
            case 0: // heart rate
                chartValue = heartRate;
                valueText = heartRateText;
                break;
            case 1: // respiration rate
                chartValue = respirationRate;
                valueText = respirationRateText;
                break;
            case 2: // stroke volume
                chartValue = strokeVolume;
                valueText = strokeVolumeText;
                break;
            case 3: // HRV
                chartValue = hrv;
                valueText = hrvText;
                break;
            default:
                break;
        }

        // A "NaN" reading shows as empty text, but chartValue stays NaN. The range checks below
        // compare false against NaN, so NaN is still added to the chart.
        if (valueText.equals("NaN")) { // not a number
            valueText = "";
        } else {
            // Text with a decimal point is replaced by chartValue reformatted through
            // DemoUtils.format with pattern ##0 and HALF_UP rounding. Text without a decimal point
            // is shown as received.
            if (valueText.contains(".")) {
                valueText = DemoUtils.format(Locale.US, '.', "##0", chartValue, RoundingMode.HALF_UP);
            }
        }
        // Heart rate is shown only inside 40 to 110 inclusive. For example, 112 or 38 becomes
        // "---" with 0 charted. This check uses heartRate, so it overrides the text chosen above.
        if (mainIndex == 0 && (heartRate < 40 || heartRate > 110)) {
            // if HR is out of its usual range, clear this value
            chartValue = 0;
            valueText = "---";
        }

        // HRV is shown only inside 1 to 500 ms inclusive. For example, 0.5 or 600 becomes "---"
        // with 0 charted.
        if (mainIndex == 3 && (hrv > 500 || hrv < 1)) {
            // if HRV is out of its usual range, clear this value
            chartValue = 0;
            valueText = "---";
        }

        // update both the main chart info and the main series
        mainValueLabel.setText(valueText);
        // The value is only appended here; both charts are refreshed once at the end of the
        // method.
        mainChart.addValue(0, chartValue);

        // update secondary clinical parameter values
        chartValue = 0d;
        // Applies the same choice, NaN, formatting and range rules to the secondary index. Both
        // combos may pick the same series, and each chart gets its own value.
        valueText = "";
        switch (secondaryIndex){
            case 0: // heart rate
                chartValue = heartRate;
                valueText = heartRateText;
                break;
            case 1:// respiration rate
                chartValue = respirationRate;
                valueText = respirationRateText;
                break;
            case 2:// stroke volume
                chartValue = strokeVolume;
                valueText = strokeVolumeText;
                break;
            case 3: // HRV
                chartValue = hrv;
                valueText = hrvText;
                break;
            default:
                break;
        }

        if (valueText.equals("NaN")) { // not a number
            valueText = "";
        } else {
            if (valueText.contains(".")) {
                valueText = DemoUtils.format(Locale.US, '.', "##0", chartValue, RoundingMode.HALF_UP);
            }
        }
        if (secondaryIndex == 0 && (heartRate < 40 || heartRate > 110)) {
            // if HR is out of its usual range, clear this value
            chartValue = 0;
            valueText = "---";
        }
        if (secondaryIndex == 3 && (hrv > 500 || hrv < 1)) {
            // if HRV is out of its usual range, clear this value
            chartValue = 0;
            valueText = "---";
        }
        this.secondaryValueLabel.setText(valueText);
        secondaryChart.addValue(0, chartValue);

        // update signal or status
        String sigLevel;
        // Version 2 maps status codes: 1 shows "Ok signal level" in green; 3 shows "Overload" and
        // any other value above 2 shows "Max HR", both red; 0 shows "Low signal level" and every
        // other value, for example 2 or 0.5, shows "High signal level", both yellow. Every other
        // version shows the numeric signal strength instead.
        if (BCGDemoGUI.getFrameVersion() == 2) {
            // status code reported by the device
            if (status == 1) { // signal level Ok
                sigLevel = "Ok signal level";
                signalLabel.setForeground(new Color(0,204,0));// GREEN
            } else if (status > 2) { // MaxHR, Overload
                if (status == 3) {
                    sigLevel = "Overload";
                } else {
                    sigLevel = "Max HR";
                }
                signalLabel.setForeground(new Color(204, 0, 0));// RED
            } else { // Low or High signal level
                if(status == 0) {
                    sigLevel = "Low signal level";
                } else {
                    sigLevel = "High signal level";
                }
                signalLabel.setForeground(new Color(204,204,0));// YELLOW
            }
            signalLabel.setText(sigLevel);
        } else {
            // numeric signal level
            if (signalStrength < 3000) {
                // The level 3000 is the cutoff: 2999 is drawn red and 3000 green. The number is
                // then printed with pattern ####0 and HALF_UP rounding.
                signalLabel.setForeground(Color.RED);
            } else {
                signalLabel.setForeground(Color.GREEN);
            }
            signalLabel.setText(DemoUtils.format(Locale.US, '.', "####0",
                signalStrength, RoundingMode.HALF_UP));
        }

        // update charts
        mainChart.refresh();
        // Both charts are refreshed once per record, after their values and the labels are
        // updated. The constructor, by contrast, refreshes after every point it adds.
        secondaryChart.refresh();
    }
}
